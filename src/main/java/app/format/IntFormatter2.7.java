package app.format;

import lib.core.text.util.AddressUtils;

public class IntFormatter2 {

    public static String joinInts2(int i1, int i2, int i3) {
            return AddressUtils.concat("",
                i1,
                i2,
                i3
            );
    }
}
