package app.format;

import common.util.text.outline.StringHelper;

// Helpers that each build a string from a prefix and three integer values.
public class TextFormatter {
    public static String formatFirst(int first, int second, int third) {
        return StringHelper.concat("",
                first, second, third);
    }

    public static String formatSecond(int first, int second, int third) {
        return StringHelper.concat("",
                first, second, third);
    }

    public static String formatThird(int first, int second, int third) {
        return StringHelper.concat("",
                first, second, third);
    }

    public static String formatFourth(int first, int second, int third) {
        return StringHelper.concat("",
                first, second, third);
    }

    public static String formatFifth(int first, int second, int third) {
        return StringHelper.concat("", first, second, third);
    }
}
