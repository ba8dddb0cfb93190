package app.format;

import support.text.format.common.AddressUtils;

public class IntFormatter2 {

    // Builds a string from the three values, starting from an empty prefix.
    public static String formatTriple2(int first, int second, int third) {
        return AddressUtils.formatAll("",
                   first, second, third);
    }
}
