package app.format;

import app.format2.AddressUtils;

// Hidden-string helper: each method hands its three ints to AddressUtils.decodeString.
public class ConfigLoader {
    public static String formatTriple06(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }
}
