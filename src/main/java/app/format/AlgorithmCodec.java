/*
 * Reads and writes a two-part element: an algorithm element, then a byte record whose first
 * content byte must be zero and whose remaining bytes are decoded into cipher, with the type
 * chosen by the algorithm's OID string. readContent returns early, with the position reached,
 * while either part reports it is not done. encodeTo writes both parts into a nested buffer and
 * wraps them in expectedTag.
 */
package app.format;


public class AlgorithmCodec extends TlvReader {

   public AlgorithmCodec () {
      algorithm = new Asn1Choice();
      cipher = null;
      params = new BytesRecord();
      // 48 is 0x30, the universal constructed SEQUENCE tag.
      expectedTag = 48;
   }

   @Override
   public int readContent (byte[] data, int pos) {
      pos = algorithm.parse (data, pos);
      if (!algorithm.done) return pos;

      pos = params.parse (data, pos);
      if (!params.done) return pos;

      // The leading byte is the unused-bits count of the record's content and must be zero; the
      // bytes after it, copied into temp, are what the chosen cipher type parses.
      if (params.value[0] != 0) {
         throw new CryptoException (225, IntTripleFormatter.formatTriple06(342, 31, 15));
      }
      byte[] temp = new byte[params.value.length - 1];
      System.arraycopy(params.value, 1, temp, 0, temp.length);
      if (algorithm.tag.oidString.equals(KeyConstants.SIMPLE_MESSAGE)) {
         cipher = new PairSequence();
         cipher.parse(temp, 0);
      } else if (algorithm.tag.oidString.equals(KeyConstants.INTEGER)) {
         cipher = new IntegerValue();
         cipher.parse(temp, 0);
      } else if (algorithm.tag.oidString.equals(KeyConstants.RECORD)) {
         cipher = new BytesRecord(temp);
      } else if (algorithm.tag.oidString.equals(KeyConstants.RECORD_A) || algorithm.tag.oidString.equals(KeyConstants.RECORD_B)) {
         cipher = new BytesRecord(temp);
      } else {
         throw new CryptoException (225, ConfigLoader.buildString(new StringBuilder().append(IntTripleFormatter.formatTriple06(373, 43, 36)), algorithm.tag.oidString, ")."));
      }
      pos = readEndOfContents (data, pos);
      return pos;
   }

   @Override
   public void encodeTo (BerBuffer writer) {
      BerBuffer encoder = new BerBuffer();
      algorithm.encodeTo (encoder);
      // writeCheckedBytes writes params.value unchanged, leading count byte included, so it
      // mirrors what readContent accepted.
      encoder.writeCheckedBytes (params.value, params.expectedTag);
      encoder.tagNumber = expectedTag;
      writer.writeEncoded (encoder.encode());
   }

   public Asn1Choice algorithm;
   public BytesRecord params;
   public TlvReader cipher;
}
