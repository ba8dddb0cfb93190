package app.format;

import net.base.app.address.AddressUtils;

// Joins three ints into a string by delegating to AddressUtils.
public class IntFormatter2 {

    public static String joinInts(int first, int second, int third) {
        return AddressUtils.build("",
                first, second, third);
    }
}
