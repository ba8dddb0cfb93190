package app.format;

import common.util.text.concat.AddressUtils;

public class IntFormatter2 {
    // Joins the three values onto an empty prefix.
    public static String formatInts(int first, int second, int third) {
        return AddressUtils.concat("",
                first, second, third);
    }
}
