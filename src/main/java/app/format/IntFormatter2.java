package app.format;

import app.format2.AddressUtils;

public class IntFormatter2 {

    // Turns three integers into a string through the shared helper, with an empty prefix.
    public static String formatRange(int i, int i1, int i2) {
        return AddressUtils.decodeString("", i, i1, i2);
    }

    // Passes the three ints, with an empty string, to AddressUtils.
    public static String formatInts2 (final int a1, final int a2, final int a3){
        return AddressUtils.decodeString("", a1, a2, a3);
    }

    public static String formatInts3(int first, int second, int third) {
        return AddressUtils.decodeString("",
                               first, second, third);
    }

    // Static helpers that format three integers through AddressUtils.
  public static String formatTriple(int value1, int value2, int value3) {
    return AddressUtils.decodeString("", value1, value2, value3);
  }

  public static String formatSpan(int value1, int value2, int value3) {
    return AddressUtils.decodeString("", value1, value2, value3);
  }

    // Joins three ints into a string by delegating to AddressUtils.
    public static String joinInts(int first, int second, int third) {
        return AddressUtils.decodeString("",
                first, second, third);
    }

    public static String formatTripleOne(int first, int second, int third) {
        return AddressUtils.decodeString("", first, second, third);
    }

    public static String formatTripleTwo(int first, int second, int third) {
        return AddressUtils.decodeString("", first, second, third);
    }

    public static String formatTripleThree(int first, int second, int third) {
        return AddressUtils.decodeString("", first, second, third);
    }

    public static String joinInts2(int i1, int i2, int i3) {
            return AddressUtils.decodeString("",
                i1,
                i2,
                i3
            );
    }

    // Three helpers that each format three ints through AddressUtils.decodeString.
    public static String formatIntsA(int first, int second, int third){
        String separator = "";
        return AddressUtils.decodeString(separator, first, second, third);
    }

    public static String formatIntsB(int first, int second, int third){
        String separator = "";
        return AddressUtils.decodeString(separator, first, second, third);
    }

    public static String formatIntsC(int first, int second, int third){
        String separator = "";
        return AddressUtils.decodeString(separator, first, second, third);
    }

    // This part provides a static helper that formats three ints into a string.
    public static String format(int first, int second, int third) {
        return AddressUtils.decodeString("",
                first, second, third);
    }

    // Builds a string from the three values, starting from an empty prefix.
    public static String formatTriple2(int first, int second, int third) {
        return AddressUtils.decodeString("",
                   first, second, third);
    }

    // Helpers that each delegate to AddressUtils.decodeString with an empty prefix.
    public static String formatFirst(int group0, int group1, int group2) {
        return AddressUtils.decodeString("", group0, group1, group2);
    }

    public static String formatSecond(int group0, int group1, int group2) {
        return AddressUtils.decodeString("", group0, group1, group2);
    }

    public static String formatThird(int group0, int group1, int group2) {
        return AddressUtils.decodeString("", group0, group1, group2);
    }

    public static String formatFourth(int group0, int group1, int group2) {
        return AddressUtils.decodeString("", group0, group1, group2);
    }

    /**
     * Static helpers for formatting triples of ints.
     */
    public static String formatTriple3(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String formatTripleAlt(int x, int y, int z) {
        return AddressUtils.decodeString("", x, y, z);
    }

    public static String formatVersion(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    // Builds a string from the three values with an empty prefix.
    public static String formatValues(int value1, int value2, int value3) {
        return AddressUtils.decodeString("",
                value1, value2, value3);
    }

    // Static helpers that each turn three integers into a string by calling AddressUtils.
    public static String formatInts4(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String formatIntsAlt(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    // Joins the three values onto an empty prefix.
    public static String formatInts(int first, int second, int third) {
        return AddressUtils.decodeString("",
                first, second, third);
    }
}
