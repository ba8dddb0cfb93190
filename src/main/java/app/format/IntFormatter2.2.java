package app.format;

import shared.util.text.helpers.AddressUtils;

public class IntFormatter2 {
    // Passes the three ints, with an empty string, to AddressUtils.
    public static String formatInts2 (final int a1, final int a2, final int a3){
        return AddressUtils.format("", a1, a2, a3);
    }
}
