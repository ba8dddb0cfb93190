/*
 * Exposes twelve static methods that each forward three integers to AddressUtils.decodeString and
 * return its string unchanged. The class has no fields, so calls share no state and can run in any
 * order.
 */
package app.format;

import app.format2.AddressUtils;

public class TripleFormatter {
    /**
     * Arguments pass in their given order after the same string literal that every method here
     * uses, so swapping first and third changes what decodeString receives.
     */
    public static String appendTriple(int first, int second, int third) {
        return AddressUtils.decodeString("", first, second, third);
    }

    public static String joinTriple(int first, int second, int third) {
        return AddressUtils.decodeString("", first, second, third);
    }

    public static String mergeTriple(int first, int second, int third) {
        return AddressUtils.decodeString("", first, second, third);
    }

    public static String packTriple(int first, int second, int third) {
        return AddressUtils.decodeString("", first, second, third);
    }

    public static String wrapTriple(int first, int second, int third) {
        return AddressUtils.decodeString("", first, second, third);
    }

    /**
     * Does no encoding of its own; it makes the same delegating call as its siblings.
     */
    public static String encodeTriple(int first, int second, int third) {
        return AddressUtils.decodeString("", first, second, third);
    }

    public static String formatTriple(int first, int second, int third) {
        return AddressUtils.decodeString("", first, second, third);
    }

    public static String renderTriple(int first, int second, int third) {
        return AddressUtils.decodeString("", first, second, third);
    }

    public static String combineTriple(int first, int second, int third) {
        return AddressUtils.decodeString("", first, second, third);
    }

    public static String assembleTriple(int first, int second, int third) {
        return AddressUtils.decodeString("", first, second, third);
    }

    public static String composeTriple(int first, int second, int third) {
        return AddressUtils.decodeString("", first, second, third);
    }

    /**
     * Only the parameter names differ from the other methods; a, b and c fill the positions of
     * first, second and third.
     */
    public static String format(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }
}
