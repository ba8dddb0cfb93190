package app.format;

import support.strings.table.lookup.AddressUtils;

public class EmptyCodec extends HmacBase {
   public EmptyCodec() {
      super(AddressUtils.init("", 0, 6, 35), null);
   }
}
