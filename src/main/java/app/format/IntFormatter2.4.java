package app.format;

import lib.base.app.util.AddressUtils;

// Static helpers that format three integers through AddressUtils.
public class IntFormatter2 {

  public static String formatTriple(int value1, int value2, int value3) {
    return AddressUtils.format("", value1, value2, value3);
  }

  public static String formatSpan(int value1, int value2, int value3) {
    return AddressUtils.format("", value1, value2, value3);
  }

}
