/*
 * Groups bytes into cipher blocks and passes each full block to a Transform that
 * params.newDecryptor builds from the stored key and a zeroed 16-byte IV. update and writeByte
 * push a full buffer through the cipher only when more input arrives. The tail of the data, up to
 * one full block, therefore stays buffered for finish. finish hands that tail to the cipher's
 * finish step and then calls reset to start the next message.
 */
package app.format;

import lombok.SneakyThrows;

public class BlockCipherWriter extends TransformBase {
   public Transform cipher;
   public int bufferLength;
   public byte[] buffer;
   public AbstractBuffer params;
   public byte[] key;
   public byte[] iv;

   public BlockCipherWriter(AbstractBuffer _params, byte[] _key) {
      this.tag = _params.blockSize / 2;
      this.iv = new byte[16];

      this.params = _params;
      // mode and direction are set on the shared params before reset asks params for a cipher, so
      // these lines must come first.
      this.params.mode = 1;
      this.params.direction = 3;

      this.key = _key;
      // blockSize is counted in bits, so the buffer holds blockSize / 8 bytes; a blockSize of 128
      // gives 16.
      this.buffer = new byte[this.params.blockSize / 8];

      // cipher is still null at this point, so reset always creates the first cipher.
      this.reset();
   }

   @Override
   @SneakyThrows
   public void update(byte[] input, int offset, int length) {
      // Example with a 16-byte buffer holding 10 bytes and 30 new bytes: 6 bytes fill the buffer,
      // which is processed. Of the 24 left, one 16-byte run is processed straight from input and
      // the last 8 are buffered.
      int available = this.buffer.length - this.bufferLength;
      if(length > available) {
         System.arraycopy(input, offset, this.buffer, this.bufferLength, available);

         try {
            this.cipher.process(this.buffer, 0, this.buffer.length, this.buffer, 0);
         } catch (Exception e) {
            throw new CryptoException(e.toString());
         }

         this.bufferLength = 0;
         length -= available;
         offset += available;

         // The strict > keeps an exact final block of input in the buffer instead of processing
         // it, so finish still receives it.
         while(length > this.buffer.length) {
            try {
               this.cipher.process(input, offset, this.buffer.length, this.buffer, 0);
            } catch (Exception e) {
               throw new CryptoException(e.toString());
            }

            length -= this.buffer.length;
            offset += this.buffer.length;
         }
      }

      System.arraycopy(input, offset, this.buffer, this.bufferLength, length);
      this.bufferLength += length;
   }

   @Override
   @SneakyThrows
   public byte[] finish() {
      byte[] result;
      try {
         result = this.cipher.finish(this.buffer, 0, this.bufferLength);
      } catch (Exception e) {
         throw new CryptoException(e.toString());
      }
      // A full final block is trimmed to exactly one block
      if (this.bufferLength == this.params.blockSize / 8) {
         byte[] trimmed = new byte[this.params.blockSize / 8];
         System.arraycopy(result, 0, trimmed, 0, trimmed.length);
         result = trimmed;
      }
      // reset clears the buffer and, unless the cipher reports a tag, replaces the cipher for the
      // next message.
      this.reset();
      return result;
   }

   @Override
   public void reset() {
      this.bufferLength = 0;

      for(int i = 0; i < this.buffer.length; ++i) {
         this.buffer[i] = 0;
      }

      // An existing cipher that has a tag is kept across resets; otherwise a new one is built from
      // the same key and IV.
      if(this.cipher == null || !this.cipher.hasTag()) {
         this.cipher = this.params.newDecryptor(this.key, this.iv);
      }
   }

   public void writeByte(byte value) throws CryptoException {
      // The buffer is flushed only when it is full and another byte arrives, the same hold-back
      // rule that update follows.
      if(this.bufferLength == this.buffer.length) {
         try {
            this.cipher.process(this.buffer, 0, this.buffer.length, this.buffer, 0);
         } catch (Exception e) {
            throw new CryptoException(e.toString());
         }

         this.bufferLength = 0;
      }

      this.buffer[this.bufferLength++] = value;
   }
}
