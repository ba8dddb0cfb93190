/*
 * Exposes twenty-seven static methods that each take three ints and return the String produced by
 * AddressUtils.decodeString, called with an empty string followed by a, b and c in that order. No
 * method adds logic of its own, so every result and any exception comes from that one call.
 * Callers need no particular calling order.
 */
package app.format;

import app.format2.AddressUtils;

/**
 * Holds no fields, so each method depends only on its three arguments and on AddressUtils.
 */
public class IntTripleFormatter {
    /**
     * The ints are passed on unchanged and in order, so swapping a, b or c changes the arguments
     * decodeString receives.
     */
    public static String formatTriple01(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String formatTriple02(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String formatTriple03(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String formatTriple04(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String formatTriple05(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String formatTriple06(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String formatTriple07(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String formatTriple08(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String formatTriple09(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String formatTriple10(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String formatTriple11(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    /**
     * The body matches formatTriple01 exactly, as do the bodies of the other numbered variants.
     */
    public static String formatTriple12(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String formatTriple13(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String formatTriple14(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String formatTriple15(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String formatTriple16(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String formatTriple17(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String formatTriple18(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String formatTriple19(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String formatTriple20(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String formatTriple21(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String formatTriple22(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String formatInts3(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    /**
     * Despite its name, this method builds its text the same way as every other method here, and
     * the returned text depends only on the ints passed in.
     */
    public static String licenseMessage(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    /**
     * Returns a String rather than throwing on its own; any exception raised here comes from
     * decodeString.
     */
    public static String encodingError(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String codingError(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    /**
     * Makes exactly the same call as formatInts3, so giving both methods the same arguments
     * produces the same decodeString invocation.
     */
    public static String format(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }
}
