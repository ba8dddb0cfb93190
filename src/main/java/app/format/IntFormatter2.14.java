package app.format;

import shared.util.text.helpers.AddressUtils;

public class IntFormatter2 {

    // Builds a string from the three values with an empty prefix.
    public static String formatValues(int value1, int value2, int value3) {
        return AddressUtils.concat("",
                value1, value2, value3);
    }
}
