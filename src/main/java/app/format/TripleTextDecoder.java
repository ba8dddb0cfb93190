/*
 * formatTriple passes its three ints unchanged to AddressUtils.decodeString and returns the string
 * it gives.
 */
package app.format;

import app.format2.AddressUtils;

// Hidden-string helper: each method hands its three ints to AddressUtils.decodeString.
public class TripleTextDecoder {
    public static String formatTriple(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }
}
