package app.format;

import app.format2.AddressUtils;

// Helpers that each build a string from a prefix and three integer values.
public class TextFormatter {
    public static String formatFirst(int first, int second, int third) {
        return AddressUtils.decodeString("",
                first, second, third);
    }

    public static String formatSecond(int first, int second, int third) {
        return AddressUtils.decodeString("",
                first, second, third);
    }

    public static String formatThird(int first, int second, int third) {
        return AddressUtils.decodeString("",
                first, second, third);
    }

    public static String formatFourth(int first, int second, int third) {
        return AddressUtils.decodeString("",
                first, second, third);
    }

    public static String formatFifth(int first, int second, int third) {
        return AddressUtils.decodeString("", first, second, third);
    }

    /**
     * Builds text from three ints through the shared helper, with an empty prefix.
     */
    public static String joinTriple(int first, int second, int third) {
        return AddressUtils.decodeString("",
                first, second, third);
    }

    public static String formatTripleA(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String formatTripleB(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String formatTripleC(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String formatTripleD(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String formatTripleE(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String formatTripleF(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String formatTripleG(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String formatTripleH(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String formatTripleI(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    /**
     * Holds a static helper that passes three int values, with an empty prefix, to AddressUtils
     * and returns the resulting string.
     */
    public static String formatInts(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    // Builds a string from three integer arguments by delegating to AddressUtils.
    public static String formatTriple(int a, int b, int c) {
        return AddressUtils.decodeString("",
                a, b, c);
    }

    public static String format(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }
}
