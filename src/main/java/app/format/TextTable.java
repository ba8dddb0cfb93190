/*
 * format and get both pass their three ints unchanged to AddressUtils.decodeString and return its
 * result, so the two behave the same.
 */
package app.format;

import app.format2.AddressUtils;

// Hidden-string helper: each method hands its three ints to AddressUtils.decodeString.
public class TextTable {
    public static String format(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String get(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }
}
