/*
 * HmacBase subclass built with a decoded name and a null key.
 */
package app.format;

import app.format2.AddressUtils;

public class EmptyCodec extends HmacBase {
   public EmptyCodec() {
      super(AddressUtils.decodeString("", 0, 6, 35), null);
   }
}
