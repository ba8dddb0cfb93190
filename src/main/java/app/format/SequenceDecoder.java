/*
 * Parses and re-encodes a SEQUENCE (tag 48) made of a CipherVariant prefix, eight INTEGER fields
 * in a fixed order, and an optional nested SEQUENCE. readContent can resume: it stops at the first
 * field whose done flag is still false and returns that position, so a later call with more data
 * continues from there. encodeTo rebuilds the same order into an inner buffer and wraps it with
 * expectedTag.
 */
package app.format;

/**
 * ASN.1 SEQUENCE parser: a prefix value, eight integer fields and an optional trailing SEQUENCE.
 * ASN.1 SEQUENCE 解析器：前缀值、八个整数字段和可选的尾部 SEQUENCE。
 *
 */
public class SequenceDecoder extends TlvReader {
   public CipherVariant prefix = new CipherVariant();
   public IntegerValue version = new IntegerValue();
   public IntegerValue nameField = new IntegerValue();
   public IntegerValue valueField = new IntegerValue();
   public IntegerValue flagsField = new IntegerValue();
   public IntegerValue lengthField = new IntegerValue();
   public IntegerValue checksumField = new IntegerValue();
   public IntegerValue tagField = new IntegerValue();
   public IntegerValue reserved = new IntegerValue();
   public Asn1SequenceOfItems optionalTail = new Asn1SequenceOfItems();
   public boolean tailChecked = false;



   public SequenceDecoder() {
      expectedTag = 48;
   }


   @Override
   public int readContent(byte[] data, int index) {
      index = prefix.parse(data, index);
      if (!prefix.done) {
         return index;
      }
      index = version.parse(data, index);
      if (!version.done) {
         return index;
      }
      index = nameField.parse(data, index);
      if (!nameField.done) {
         return index;
      }
      index = valueField.parse(data, index);
      if (!valueField.done) {
         return index;
      }
      index = flagsField.parse(data, index);
      if (!flagsField.done) {
         return index;
      }
      index = lengthField.parse(data, index);
      if (!lengthField.done) {
         return index;
      }
      index = checksumField.parse(data, index);
      if (!checksumField.done) {
         return index;
      }
      index = tagField.parse(data, index);
      if (!tagField.done) {
         return index;
      }
      index = reserved.parse(data, index);
      if (!reserved.done) {
         return index;
      }
      // The trailing element is present only if the next byte is a SEQUENCE tag.
      if (!tailChecked) {
         if (index < data.length) {
            // Example: a next byte of 0x30 (48) marks the tail as present; any other byte leaves
            // it absent, and readEndOfContents deals with that byte.
            if ((data[index] & 255) == 48) {
               optionalTail.valid = true;
            }
         } else {
            return readEndOfContents(data, index);
         }
         tailChecked = true;
      }
      if (optionalTail.valid) {
         index = optionalTail.parse(data, index);
      }
      return readEndOfContents(data, index);
   }


   @Override
   public void encodeTo(BerBuffer buffer) {
      BerBuffer inner = new BerBuffer();
      // The prefix is written from its value3 bytes under its own expectedTag, not through its own
      // encoder.
      inner.writeLengthPrefixed(prefix.value3, prefix.expectedTag);
      version.encodeTo(inner);
      nameField.encodeTo(inner);
      valueField.encodeTo(inner);
      flagsField.encodeTo(inner);
      lengthField.encodeTo(inner);
      checksumField.encodeTo(inner);
      tagField.encodeTo(inner);
      reserved.encodeTo(inner);
      if (optionalTail.valid) {
         // The tail's tag is forced to 48 before encoding, so it is always written as a SEQUENCE.
         optionalTail.expectedTag = 48;
         optionalTail.encodeTo(inner);
      }
      inner.tagNumber = expectedTag;
      buffer.writeEncoded(inner.encode());
   }
}
