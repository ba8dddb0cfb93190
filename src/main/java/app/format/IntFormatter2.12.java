package app.format;

import support.text.format.util.AddressUtils;

/**
 * Static helpers for formatting triples of ints.
 */
public class IntFormatter2 {

    public static String formatTriple3(int a, int b, int c) {
        return AddressUtils.format("", a, b, c);
    }

    public static String formatTripleAlt(int x, int y, int z) {
        return AddressUtils.format("", x, y, z);
    }

}
