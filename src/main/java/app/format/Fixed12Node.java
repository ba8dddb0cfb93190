/*
 * Leaf node that writes its raw value under tag 12 when encoded.
 */
package app.format;

public class Fixed12Node extends TlvReader {
   public Fixed12Node() {
      this.expectedTag = 12;
   }

   @Override
   public void encodeTo(BerBuffer out) {
      out.writeRaw(this.value, this.expectedTag);
   }
}
