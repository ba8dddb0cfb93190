/*
 * Encodes a list of ProtocolExtension children wrapped under tag 49, and supplies
 * ProtocolExtension as the element type for reading.
 */
package app.format;

public class ChildrenSequence extends SequenceOf {
   public ChildrenSequence() {
      this.expectedTag = 49;
   }

   @Override
   public void encodeTo(BerBuffer out) {
      BerBuffer content = new BerBuffer();

      for(int index = 0; index < this.elements.size(); ++index) {
         // A wrong element type fails with CryptoException 222 before anything reaches out,
         // because the children are first written to a separate buffer.
         if (!(this.elements.get(index) instanceof ProtocolExtension)) {
            throw new CryptoException(222, IntTripleFormatter.formatTriple09(120, 39, 120));
         }

         ((ProtocolExtension)this.elements.get(index)).encodeTo(content);
      }

      content.tagNumber = this.expectedTag;
      out.writeEncoded(content.encode());
   }

   @Override
   public TlvReader newElement() {
      return new ProtocolExtension();
   }
}
