/*
 * Models a tag-48 sequence of fixed and optional children, and both writes and reads it. The
 * header's value3 selects one of two alternatives (1 gives payload, 3 gives extra). After it come
 * body, an optional leading node under 160, trailer, checksumNode and an optional node under 161,
 * in that order. Reading follows the same order: each child parses from the returned offset, and
 * the method returns early whenever a child is not done. flagSet and optionalFlagSet keep presence
 * decisions already made.
 */
package app.format;

public class EncodedSequence extends TlvReader {
   public CipherVariant header = new CipherVariant();
   public ZeroBody payload = new ZeroBody();
   public CompactSettings extra = new CompactSettings();
   public Leaf body = new Leaf();
   public ContainerElement leadingNode = new ContainerElement();
   public Asn1Choice trailer = new Leaf();
   public DefaultTransform checksumNode = new DefaultTransform();
   public FlaggedElement optionalNode;
   public boolean flagSet;
   public boolean optionalFlagSet;

   /**
    * Both optional nodes start absent. Encoding writes one only after its valid flag is set, by
    * reading or by the caller.
    */
   public EncodedSequence() {
      this.optionalNode = new FlaggedElement();
      this.flagSet = false;
      this.optionalFlagSet = false;
      this.expectedTag = 48;
      this.leadingNode.valid = false;
      this.optionalNode.valid = false;
      this.leadingNode.expectedTag = 160;
      this.optionalNode.expectedTag = 161;
   }

   @Override
   public void encodeTo(BerBuffer out) {
      BerBuffer content = new BerBuffer();
      // The header's own value is written first and decides which alternative follows. Values
      // other than 1 and 3 write neither alternative.
      content.writeLengthPrefixed(this.header.value3, this.header.expectedTag);
      if (this.header.value3 == 1) {
         this.payload.encodeTo(content);
      } else if (this.header.value3 == 3) {
         // extra is written under tag 128 whatever tag it held before.
         this.extra.expectedTag = 128;
         content.writeRaw(this.extra.value, 128);
      }

      this.body.encodeTo(content);
      if (this.leadingNode.valid) {
         // Tags 160 and 161 are set again before writing, so the output uses them even if
         // expectedTag was changed.
         this.leadingNode.expectedTag = 160;
         this.leadingNode.encodeTo(content);
      }

      this.trailer.encodeTo(content);
      content.writeRaw(this.checksumNode.value, this.checksumNode.expectedTag);
      if (this.optionalNode.valid) {
         this.optionalNode.expectedTag = 161;
         content.writeRaw(this.optionalNode.value, 161);
      }

      content.tagNumber = this.expectedTag;
      out.writeEncoded(content.encode());
   }

   @Override
   public int readContent(byte[] data, int offset) {
      offset = this.header.parse(data, offset);
      if (!this.header.done) {
         return offset;
      } else {
         if (this.header.value3 == 1) {
            offset = this.payload.parse(data, offset);
            if (!this.payload.done) {
               return offset;
            }
         } else {
            // Reading is stricter than writing: a header value other than 1 or 3 fails with
            // CryptoException 446.
            if (this.header.value3 != 3) {
               throw new CryptoException(446, IntTripleFormatter.formatTriple06(664, 28, 47));
            }

            offset = this.extra.parse(data, offset);
            if (!this.extra.done) {
               return offset;
            }
         }

         offset = this.body.parse(data, offset);
         if (!this.body.done) {
            return offset;
         } else {
            // The optional leading element is present only when the next tag is 0xA0.
            if (!this.flagSet) {
               // If the data ends here, the method returns before any presence decision is
               // recorded.
               if (offset >= data.length) {
                  return offset;
               }

               if ((data[offset] & 255) == 160) {
                  this.leadingNode.valid = true;
               } else {
                  this.leadingNode.valid = false;
               }

               this.flagSet = true;
            }

            if (this.leadingNode.valid) {
               offset = this.leadingNode.parse(data, offset);
               if (!this.leadingNode.done) {
                  return offset;
               }
            }

            offset = this.trailer.parse(data, offset);
            if (!this.trailer.done) {
               return offset;
            } else {
               offset = this.checksumNode.parse(data, offset);
               if (!this.checksumNode.done) {
                  return offset;
               } else {
                  if (offset < data.length) {
                     if (!this.optionalFlagSet) {
                        // A byte counts as present when both bits 0x80 and 0x20 are set. 0xA1 &
                        // 0xA0 is 0xA0, so it is parsed; 0x04 & 0xA0 is 0, so it is skipped.
                        if ((data[offset] & 255 & 160) == 160) {
                           this.optionalNode.valid = true;
                        } else {
                           this.optionalNode.valid = false;
                        }

                        this.optionalFlagSet = true;
                     }

                     if (this.optionalNode.valid) {
                        offset = this.optionalNode.parse(data, offset);
                     }
                  }

                  // This is also reached when the data ends right after checksumNode, and then no
                  // decision is made for the optional node.
                  return this.readEndOfContents(data, offset);
               }
            }
         }
      }
   }
}
