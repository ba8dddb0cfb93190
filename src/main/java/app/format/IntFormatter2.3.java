package app.format;

import lib.support.text.util.AddressUtils;

public class IntFormatter2 {

    public static String formatInts3(int first, int second, int third) {
        return AddressUtils.concat("",
                               first, second, third);
    }
}
