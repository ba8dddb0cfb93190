package app.format;

import shared.util.text.address.AddressUtils;

public class IntFormatter2 {

    public static String formatVersion(int a, int b, int c) {
        return AddressUtils.format("", a, b, c);
    }

}
