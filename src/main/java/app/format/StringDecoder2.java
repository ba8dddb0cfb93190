/*
 * All four static methods pass their three ints, with an empty leading string, to
 * AddressUtils.decodeString and return the result unchanged. They differ only in name.
 */
package app.format;

import app.format2.AddressUtils;

// Hidden-string helper: each method hands its three ints to AddressUtils.decodeString.
public class StringDecoder2 {
    public static String decode(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String decodeMessage(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String decodeFirst(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String decodeSecond(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }
}
