package app.format;

import shared.base.core.util.AddressUtils;

/**
 * Holds a static helper that passes three int values, with an empty prefix, to AddressUtils
 * and returns the resulting string.
 */
public class TextFormatter {

    public static String formatInts(int a, int b, int c) {
        return AddressUtils.concat("", a, b, c);
    }
}
