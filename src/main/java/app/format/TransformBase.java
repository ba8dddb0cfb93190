/*
 * Base for digest-like transforms: update feeds bytes, finish yields a value, and the value is
 * kept in result. The one-shot helpers reset, feed the input, store result and return a clone of
 * it. The Transform methods finish and process pass their input through unchanged, so the computed
 * value is only reachable through result.
 */
package app.format;

import java.io.IOException;
import java.io.InputStream;

public abstract class TransformBase implements Transform {
   public int tag = 0;
   public byte[] result = new byte[0];

   public static final String encodedLabel;
   public static final String encodedValue;

   static {
      TextFormatter.formatSecond(0, 3, 110);
      TextFormatter.formatSecond(3, 4, 50);
      encodedLabel = TextFormatter.formatSecond(7, 6, 125);
      encodedValue = TextFormatter.formatSecond(13, 6, 71);
   }

   public static final String encodedExtra = TextFormatter.formatSecond(19, 6, 91);
   public static final String encodedData = TextFormatter.formatSecond(25, 6, 119);

   public abstract void update(byte[] data, int offset, int length);

   public abstract byte[] finish();

   public byte[] transformStream(InputStream input) throws IOException {
      this.reset();
      byte[] buffer = new byte[32768];

      int count;
      // Reads up to 32768 bytes at a time and stops at the first read that returns 0 or -1.
      while((count = input.read(buffer, 0, buffer.length)) > 0) {
         this.update(buffer, 0, count);
      }

      this.result = this.finish();
      // A clone is returned so callers cannot change the stored result.
      return (byte[])this.result.clone();
   }

   public byte[] transformAll(byte[] data) {
      return this.transformRange(data, 0, data.length);
   }

   public byte[] transformRange(byte[] data, int offset, int length) {
      // reset comes first, so state from earlier updates never enters this value.
      this.reset();
      this.update(data, offset, length);
      this.result = this.finish();
      return (byte[])this.result.clone();
   }

   public abstract void reset();

   @Override
   public boolean hasTag() {
      return true;
   }

   @Override
   public byte[] finish(byte[] input, int offset, int length) {
      this.update(input, offset, length);
      this.result = this.finish();
      byte[] copy = new byte[length];
      System.arraycopy(input, offset, copy, 0, length);
      return copy;
   }

   @Override
   public int process(byte[] input, int offset, int length, byte[] output, int outputOffset) {
      this.update(input, offset, length);
      // A null output only updates the state, and length is still returned.
      if (output != null) {
         System.arraycopy(input, offset, output, outputOffset, length);
      }

      return length;
   }
}
