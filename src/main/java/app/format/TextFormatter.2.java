package app.format;

import support.text.util.common.AddressUtils;

public class TextFormatter {

    /**
     * Builds text from three ints through the shared helper, with an empty prefix.
     */
    public static String joinTriple(int first, int second, int third) {
        return AddressUtils.concat("",
                first, second, third);
    }
}
