package app.format;

import shared.core.text.util.AddressUtils;

public class IntFormatter2 {

    public static String formatTripleOne(int first, int second, int third) {
        return AddressUtils.format("", first, second, third);
    }

    public static String formatTripleTwo(int first, int second, int third) {
        return AddressUtils.format("", first, second, third);
    }

    public static String formatTripleThree(int first, int second, int third) {
        return AddressUtils.format("", first, second, third);
    }
}
