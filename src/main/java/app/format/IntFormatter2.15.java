package app.format;


import util.AddressUtils;

// Static helpers that each turn three integers into a string by calling AddressUtils.
public class IntFormatter2 {
    public static String formatInts4(int a, int b, int c) {
        return AddressUtils.format("", a, b, c);
    }

    public static String formatIntsAlt(int a, int b, int c) {
        return AddressUtils.format("", a, b, c);
    }

}
