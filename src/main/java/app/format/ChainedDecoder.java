/*
 * Reads and writes a SEQUENCE (tag 48) that holds an OID followed by an optional body inside
 * explicit tag 160 (0xA0, context-specific [0], constructed). readContent parses the OID first,
 * then decides from the remaining length or an end-of-contents pair whether a body exists, and
 * picks the body's child parser by comparing the OID with constants. An unrecognised OID raises
 * CryptoException 224. encodeTo writes the same layout back from headerDecoder.oidString and
 * bodyBuffer.
 */
package app.format;

/**
 * ASN.1 SEQUENCE decoder for a two-element chain: an OID label followed by a variant-tagged body.
 * ASN.1 SEQUENCE 解码器，用于包含 OID 标签和变体标签体的两个元素的链。
 *
 * <p>The parse handles OID-driven dispatch to different child parsers depending on
 * which OID was read.
 * 解析处理 OID 驱动的分发到不同的子解析器，取决于读取的 OID。
 *
 */
public class ChainedDecoder extends TlvReader {
   public OidLabel headerDecoder = new OidLabel();
   /**
    * Explicit-tag wrapper for the body; its valid flag records whether a body follows the OID and
    * controls both parsing and encoding.
    */
   public Asn1ExplicitTag bodyBuffer = new Asn1ExplicitTag(160);

   public ChainedDecoder() {
      this.expectedTag = 48;
   }

   public ChainedDecoder(ParamsSource context) {
      // The context argument is not used; both constructors only set the expected SEQUENCE tag.
      this.expectedTag = 48;
   }

   @Override
   public void encodeTo(BerBuffer output) {
      BerBuffer inner = new BerBuffer();
      inner.writeOid(this.headerDecoder.oidString);
      if (this.bodyBuffer.valid) {
         this.bodyBuffer.encodeTo(inner);
      }

      inner.tagNumber = this.expectedTag;
      output.writeEncoded(inner.encode());
   }

   @Override
   public int readContent(byte[] data, int index) {
      int position = this.headerDecoder.parse(data, index);
      // Parsing is incremental: while the OID is incomplete, the current position is returned so
      // that a later call can continue.
      if (!this.headerDecoder.done) {
         return position;
      } else {
         int headerSize = this.headerDecoder.lengthBytes + this.headerDecoder.length;
         // For indefinite length, two zero bytes right after the OID are an end-of-contents marker
         // and mean there is no body; if fewer than two bytes remain, the call returns to wait for
         // more data.
         if (this.indefinite) {
            int next = position + 1;
            if (next >= data.length) {
               return position;
            }

            if (this.readUnsigned(data, position) == 0 && this.readUnsigned(data, next) == 0) {
               this.bodyBuffer.valid = false;
            }
         } else if (headerSize >= this.length) {
            this.bodyBuffer.valid = false;
         }

         Asn1ExplicitTag body;
         if (this.bodyBuffer.valid) {
            if (this.headerDecoder.oidString.equals(Constants.compositeOid)) {
               body = this.bodyBuffer;
               CompositeTlvReader composite = new CompositeTlvReader();
               position = body.parseWith(data, position, composite);
            } else if (this.headerDecoder.oidString.equals(Constants.tbsOid)) {
               body = this.bodyBuffer;
               TbsSequence tbs = new TbsSequence(null);
               position = body.parseWith(data, position, tbs);
            } else if (this.headerDecoder.oidString.equals(Constants.constructedStringOid)) {
               body = this.bodyBuffer;
               BerConstructedString constructed = new BerConstructedString(null);
               position = body.parseWith(data, position, constructed);
            } else if (this.headerDecoder.oidString.equals(Constants.mixedChainOid)) {
               body = this.bodyBuffer;
               MixedChainNode mixed = new MixedChainNode();
               position = body.parseWith(data, position, mixed);
            } else if (this.headerDecoder.oidString.equals(Constants.nestedSequenceOid)) {
               body = this.bodyBuffer;
               NestedSequence nested = new NestedSequence();
               position = body.parseWith(data, position, nested);
            } else {
               // An OID that matches none of the listed constants and is not the padding OID
               // aborts parsing with error code 224, with the OID appended to the message.
               if (!this.headerDecoder.oidString.equals(Constants.paddingOid)) {
                  throw new CryptoException(224, ParserText.init(298, 44, 114) + this.headerDecoder.oidString);
               }

               body = this.bodyBuffer;
               Padding padding = new Padding();
               position = body.parseWith(data, position, padding);
            }
         }

         TlvReader tail = this.bodyBuffer;
         // End-of-contents is read only when there is no body or the body has finished; an
         // unfinished body returns the position for a later call.
         return !tail.valid || tail.done ? this.readEndOfContents(data, position) : position;
      }
   }
}
