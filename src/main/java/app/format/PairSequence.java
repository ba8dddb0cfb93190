/*
 * Sequence of two IntegerValue children under tag 48. Encoding writes first and then second into a
 * nested buffer that is wrapped under the tag. Reading parses them in the same order, returns
 * early while a child is not done, and then reads the end of contents.
 */
package app.format;

public class PairSequence extends TlvReader {
   public IntegerValue first = new IntegerValue();
   public IntegerValue second = new IntegerValue();

   public PairSequence() {
      this.expectedTag = 48;
   }

   @Override
   public void encodeTo(BerBuffer out) {
      BerBuffer content = new BerBuffer();
      this.first.encodeTo(content);
      this.second.encodeTo(content);
      content.tagNumber = this.expectedTag;
      out.writeEncoded(content.encode());
   }

   @Override
   public int readContent(byte[] data, int offset) {
      offset = this.first.parse(data, offset);
      if (!this.first.done) {
         return offset;
      } else {
         offset = this.second.parse(data, offset);
         if (!this.second.done) {
            return offset;
         } else {
            return this.readEndOfContents(data, offset);
         }
      }
   }
}
