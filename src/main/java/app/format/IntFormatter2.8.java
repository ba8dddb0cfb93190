package app.format;

import lib.base.app.util.AddressUtils;

// Three helpers that each format three ints through AddressUtils.format.
public class IntFormatter2 {

    public static String formatIntsA(int first, int second, int third){
        String separator = "";
        return AddressUtils.format(separator, first, second, third);
    }

    public static String formatIntsB(int first, int second, int third){
        String separator = "";
        return AddressUtils.format(separator, first, second, third);
    }

    public static String formatIntsC(int first, int second, int third){
        String separator = "";
        return AddressUtils.format(separator, first, second, third);
    }
}
