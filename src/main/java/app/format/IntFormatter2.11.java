package app.format;

import shared.core.text.util.AddressUtils;

// Helpers that each delegate to AddressUtils.format with an empty prefix.
public class IntFormatter2 {

    public static String formatFirst(int group0, int group1, int group2) {
        return AddressUtils.format("", group0, group1, group2);
    }

    public static String formatSecond(int group0, int group1, int group2) {
        return AddressUtils.format("", group0, group1, group2);
    }

    public static String formatThird(int group0, int group1, int group2) {
        return AddressUtils.format("", group0, group1, group2);
    }

    public static String formatFourth(int group0, int group1, int group2) {
        return AddressUtils.format("", group0, group1, group2);
    }

}
