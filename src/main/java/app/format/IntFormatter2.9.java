package app.format;

import common.text.format.helper.AddressUtils;

// This part provides a static helper that formats three ints into a string.
public class IntFormatter2 {

    public static String format(int first, int second, int third) {
        return AddressUtils.concat("",
                first, second, third);
    }
}
