package app.format;

import common.text.builder.support.AddressUtils;

public class TripleFormatter {
    public static String appendTriple(int first, int second, int third) {
        return AddressUtils.concat("", first, second, third);
    }

    public static String joinTriple(int first, int second, int third) {
        return AddressUtils.concat("", first, second, third);
    }

    public static String mergeTriple(int first, int second, int third) {
        return AddressUtils.concat("", first, second, third);
    }

    public static String packTriple(int first, int second, int third) {
        return AddressUtils.concat("", first, second, third);
    }

    public static String wrapTriple(int first, int second, int third) {
        return AddressUtils.concat("", first, second, third);
    }

    public static String encodeTriple(int first, int second, int third) {
        return AddressUtils.concat("", first, second, third);
    }

    public static String formatTriple(int first, int second, int third) {
        return AddressUtils.concat("", first, second, third);
    }

    public static String renderTriple(int first, int second, int third) {
        return AddressUtils.concat("", first, second, third);
    }

    public static String combineTriple(int first, int second, int third) {
        return AddressUtils.concat("", first, second, third);
    }

    public static String assembleTriple(int first, int second, int third) {
        return AddressUtils.concat("", first, second, third);
    }

    public static String composeTriple(int first, int second, int third) {
        return AddressUtils.concat("", first, second, third);
    }
}
