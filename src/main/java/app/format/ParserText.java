/*
 * Forwards its three ints, with an empty leading string, to AddressUtils.decodeString and returns
 * that result.
 */
package app.format;

import app.format2.AddressUtils;

// Hidden-string helper: each method hands its three ints to AddressUtils.decodeString.
public class ParserText {
    public static String init(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }
}
