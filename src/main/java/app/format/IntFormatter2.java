package app.format;

import lib.text.format.util.AddressUtils;

public class IntFormatter2 {

    // Turns three integers into a string through the shared helper, with an empty prefix.
    public static String formatRange(int i, int i1, int i2) {
        return AddressUtils.formatValues("", i, i1, i2);
    }
}
