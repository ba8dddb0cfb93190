/*
 * Leaf node that writes its raw value bytes under tag 4; the second constructor presets that
 * value.
 */
package app.format;

public class Int32Node extends TlvReader {
   public Int32Node() {
      this.expectedTag = 4;
   }

   public Int32Node(byte[] value) {
      this.expectedTag = 4;
      this.value = value;
   }

   @Override
   public void encodeTo(BerBuffer out) {
      out.writeRaw(this.value, this.expectedTag);
   }
}
