/*
 * Encodes and parses a tag-48 structure holding an octet string followed by a keyed record.
 * Parsing must follow the encode order, and a child that is not done stops parsing at its
 * position.
 */
package app.format;

public class HeaderCodec extends TlvReader {

   public DerOctetString prefixCodec;
   public KeyedRecord suffixCodec;

   public HeaderCodec() {
      this.prefixCodec = new DerOctetString();
      this.suffixCodec = new KeyedRecord();
      this.expectedTag = 48;
   }

   @Override
   public void encodeTo(BerBuffer out) {
      BerBuffer inner = new BerBuffer();
      this.prefixCodec.encodeTo(inner);
      this.suffixCodec.encodeTo(inner);
      // The tag is assigned directly from expectedTag, so the encoding changes if expectedTag
      // changes.
      inner.tagNumber = this.expectedTag;
      out.writeEncoded(inner.encode());
   }

   @Override
   public int readContent(byte[] data, int offset) {
      int pos = this.prefixCodec.parse(data, offset);
      if(!this.prefixCodec.done) {
         return pos;
      } else {
         pos = this.suffixCodec.parse(data, pos);
         // The end-of-contents check runs only once both children are complete.
         return !this.suffixCodec.done?pos:this.readEndOfContents(data, pos);
      }
   }
}
