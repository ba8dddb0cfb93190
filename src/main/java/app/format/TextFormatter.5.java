package app.format;

import util.AddressUtils;

public class TextFormatter {
    // Builds a string from three integer arguments by delegating to AddressUtils.
    public static String formatTriple(int a, int b, int c) {
        return AddressUtils.combine("",
                a, b, c);
    }
}
