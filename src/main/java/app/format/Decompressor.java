/*
 * Inflates raw deflate data into a caller buffer; the Inflater uses nowrap, so no zlib header or
 * checksum is expected. The byte count is kept in lastCount.
 */
package app.format;

import java.util.zip.Inflater;

public class Decompressor {
   public int lastCount = 0;
   public Inflater inflater = new Inflater(true);

   public int inflate(byte[] output, int offset, int length) {
      try {
         // lastCount is zeroed first, so an exception leaves it at 0.
         this.lastCount = 0;
         this.lastCount = this.inflater.inflate(output, offset, length);
         return this.lastCount;
      } catch (Exception e) {
         throw new CryptoException(e);
      }
   }
}
