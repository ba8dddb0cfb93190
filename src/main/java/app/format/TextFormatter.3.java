package app.format;

import common.text.base.util.AddressUtils;

public class TextFormatter {
    public static String formatTripleA(int a, int b, int c) {
        return AddressUtils.format("", a, b, c);
    }

    public static String formatTripleB(int a, int b, int c) {
        return AddressUtils.format("", a, b, c);
    }

    public static String formatTripleC(int a, int b, int c) {
        return AddressUtils.format("", a, b, c);
    }

    public static String formatTripleD(int a, int b, int c) {
        return AddressUtils.format("", a, b, c);
    }

    public static String formatTripleE(int a, int b, int c) {
        return AddressUtils.format("", a, b, c);
    }

    public static String formatTripleF(int a, int b, int c) {
        return AddressUtils.format("", a, b, c);
    }

    public static String formatTripleG(int a, int b, int c) {
        return AddressUtils.format("", a, b, c);
    }

    public static String formatTripleH(int a, int b, int c) {
        return AddressUtils.format("", a, b, c);
    }

    public static String formatTripleI(int a, int b, int c) {
        return AddressUtils.format("", a, b, c);
    }
}
