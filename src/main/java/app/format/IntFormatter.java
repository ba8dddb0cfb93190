/*
 * Fifteen static methods with different names share one body. Each passes an empty first argument
 * and its three ints to AddressUtils.decodeString and returns the result unchanged, so any two
 * methods give the same output for the same ints. The name a caller picks changes nothing.
 */
package app.format;

import app.format2.AddressUtils;

// Hidden-string helper: each method hands its three ints to AddressUtils.decodeString.
public class IntFormatter {
    /**
     * Same body as every other method here; callers can switch between them freely.
     */
    public static String formatTripleD(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String formatTripleA(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String renderIntTriple(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String formatIntsAlt(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String formatTripleB(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String formatTriple(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    /**
     * Same body as EncodedStrings.decode, so both classes give the same string for the same three
     * ints.
     */
    public static String decode(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String stringifyIntTriple(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String formatInts2(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String formatInts3(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String formatTriple2(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String buildStringFromInts(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String buildStringFromTriple(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String formatSegment(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String formatTriple4(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }
}
