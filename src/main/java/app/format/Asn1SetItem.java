/*
 * Encodes and parses a tag-48 (DER SEQUENCE) structure made of an object identifier followed by
 * one body element. Encoding and parsing visit the two parts in the same order, and parsing stops
 * early whenever a child reports it is not done.
 */
package app.format;

public class Asn1SetItem extends TlvReader {

   public OidLabel headCodec = new OidLabel();
   public TlvReader bodyCodec = new TlvReader();


   public Asn1SetItem() {
      this.expectedTag = 48;
      // The body may carry any tag, so its tag is not checked while parsing; it is taken over
      // afterwards with adoptTag.
      this.bodyCodec.checkTag = false;
   }

   @Override
   public void encodeTo(BerBuffer out) {
      BerBuffer inner = new BerBuffer();
      inner.writeOid(this.headCodec.oidString);
      this.bodyCodec.encodeTo(inner);
      inner.setSequenceTag();
      out.writeEncoded(inner.encode());
   }

   @Override
   public int readContent(byte[] data, int offset) {
      // Each child's done flag tells whether it parsed completely; if not, the position reached so
      // far is returned without going on.
      int pos = this.headCodec.parse(data, offset);
      if(!this.headCodec.done) {
         return pos;
      } else {
         pos = this.bodyCodec.parse(data, pos);
         if(!this.bodyCodec.done) {
            return pos;
         } else {
            this.bodyCodec.adoptTag();
            return this.readEndOfContents(data, pos);
         }
      }
   }
}
