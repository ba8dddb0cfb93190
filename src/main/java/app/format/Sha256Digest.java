/*
 * Computes a SHA-256 hash incrementally. update copies bytes into a 64-byte block buffer, runs
 * processBlock each time the buffer fills, and counts message bits in lengthHigh:lengthLow. finish
 * pads the last block, appends the 64-bit bit count, compresses once more, and emits the eight
 * state words big-endian as 32 bytes. reset restores the starting state so the object can be
 * reused, and clone copies all state through copyTo.
 */
package app.format;

import app.format2.AddressUtils;

/**
 * SHA-256 message digest implementation with 512-bit block processing.
 * 处理 512 位块的 SHA-256 消息摘要实现。
 *
 */
public class Sha256Digest extends TransformBase {
   public static final int[] ROUND_CONSTANTS;
   public int[] hashState;
   /**
    * Number of bytes held in buffer, from 0 to 63; processBlock sets it back to 0.
    */
   public int bufferLength;
   public byte[] buffer;
   /**
    * High and low 32 bits of the message length in bits.
    */
   public int lengthHigh;
   public int lengthLow;
   /**
    * Set by finish so that repeated calls return the same digest without padding again.
    */
   public boolean padded;
   /**
    * Set when the bit counter wraps past 2^64 - 1; update then stops taking input.
    */
   public boolean exhausted;

   public Sha256Digest() {
      this.hashState = new int[8];
      this.bufferLength = 0;
      this.buffer = new byte[64];
      this.lengthHigh = 0;
      this.lengthLow = 0;
      this.padded = false;
      this.exhausted = false;
      // tag 256 is the digest size in bits; finish outputs tag/8 = 32 bytes.
      super.tag = 256;
      this.reset();
   }

   @Override
   public void update(byte[] input, int offset, int length) {
      if (input == null) {
         // A null input throws MessageException; a zero length adds nothing.
         throw new MessageException(AddressUtils.decodeString("", 0, 4, 74));
      } else {
         while(length > 0 && !this.exhausted) {
            --length;
            this.buffer[this.bufferLength++] = input[offset++];
            // Each byte adds 8 bits, and when lengthLow wraps to 0 the carry goes into lengthHigh.
            // For example, lengthLow 0xFFFFFFF8 plus 8 becomes 0 and lengthHigh rises by 1.
            this.lengthLow += 8;
            if (this.lengthLow == 0 && ++this.lengthHigh == 0) {
               this.exhausted = true;
            }

            if (this.bufferLength == 64) {
               this.processBlock();
            }
         }

      }
   }

   @Override
   public Object clone() {
      Sha256Digest copy = new Sha256Digest();
      this.copyTo(copy);
      return copy;
   }

   @Override
   public byte[] finish() {
      int index;
      if (!this.padded) {
         // Padding needs one 0x80 byte and 8 length bytes, which don't fit when more than 55 bytes
         // are buffered. For example, 60 buffered bytes get 0x80 at index 60 and zeros to 63, the
         // block is compressed, and a fresh block is zero-filled up to 56 before the length.
         if (this.bufferLength > 55) {
            this.buffer[this.bufferLength++] = -128;

            while(this.bufferLength < 64) {
               this.buffer[this.bufferLength++] = 0;
            }

            this.processBlock();

            while(this.bufferLength < 56) {
               this.buffer[this.bufferLength++] = 0;
            }
         } else {
            this.buffer[this.bufferLength++] = -128;

            while(this.bufferLength < 56) {
               this.buffer[this.bufferLength++] = 0;
            }
         }

         // The bit count is stored big-endian in bytes 56 to 63, high word first.
         this.buffer[56] = (byte)(this.lengthHigh >>> 24);
         this.buffer[57] = (byte)(this.lengthHigh >>> 16);
         this.buffer[58] = (byte)(this.lengthHigh >>> 8);
         this.buffer[59] = (byte)this.lengthHigh;
         this.buffer[60] = (byte)(this.lengthLow >>> 24);
         this.buffer[61] = (byte)(this.lengthLow >>> 16);
         this.buffer[62] = (byte)(this.lengthLow >>> 8);
         this.buffer[63] = (byte)this.lengthLow;
         this.processBlock();

         // The buffer and counters are wiped after the last block; padded stays true until reset.
         for(index = 0; index < this.buffer.length; ++index) {
            this.buffer[index] = 0;
         }

         this.lengthLow = 0;
         this.lengthHigh = 0;
         this.padded = true;
      }

      this.result = new byte[super.tag / 8];

      for(index = 0; index < this.result.length; ++index) {
         // Byte i comes from word i/4, with byte 0 of each word being its top byte; for example,
         // index 5 reads bits 16 to 23 of hashState[1].
         this.result[index] = (byte)(this.hashState[index >>> 2] >>> ((3 - (index & 3)) * 8));
      }

      return this.result;
   }

   @Override
   public void reset() {
      this.lengthLow = 0;
      this.lengthHigh = 0;
      this.bufferLength = 0;
      // Loads the starting chaining values and clears the counters, buffer fill and flags so that
      // a new message can begin.
      this.hashState[0] = 1779033703;
      this.hashState[1] = -1150833019;
      this.hashState[2] = 1013904242;
      this.hashState[3] = -1521486534;
      this.hashState[4] = 1359893119;
      this.hashState[5] = -1694144372;
      this.hashState[6] = 528734635;
      this.hashState[7] = 1541459225;
      this.padded = false;
      this.exhausted = false;
   }

   public final int rotateRight(int value, int bits) {
      // Rotates a 32-bit word right; for example, rotateRight(1, 1) gives 0x80000000. Every call
      // in this class passes a bit count from 1 to 31.
      return value << 32 - bits | value >>> bits;
   }

   /**
    * Copies all state into target, whose arrays must already have the same sizes, as they do in a
    * new Sha256Digest.
    */
   public void copyTo(Sha256Digest target) {
      int index;
      for(index = 0; index < this.hashState.length; ++index) {
         target.hashState[index] = this.hashState[index];
      }

      target.bufferLength = this.bufferLength;

      for(index = 0; index < this.buffer.length; ++index) {
         target.buffer[index] = this.buffer[index];
      }

      target.lengthHigh = this.lengthHigh;
      target.lengthLow = this.lengthLow;
      target.padded = this.padded;
      target.exhausted = this.exhausted;
   }

   public final void processBlock() {
      int[] words = new int[64];

      for(int index = 0; index < 16; ++index) {
         int offset = index * 4;
         // Loads 16 big-endian words from the block; the masks remove the sign extension Java
         // applies when a byte is shifted.
         words[index] = this.buffer[offset] << 24 & -16777216;
         words[index] |= this.buffer[offset + 1] << 16 & 16711680;
         words[index] |= this.buffer[offset + 2] << 8 & '\uff00';
         words[index] |= this.buffer[offset + 3] & 255;
      }

      // Expands the schedule to 64 words, each built from the words 16, 15, 7 and 2 positions
      // back.
      for(int index = 16; index < 64; ++index) {
         int s0 = this.rotateRight(words[index - 15], 7) ^ this.rotateRight(words[index - 15], 18) ^ words[index - 15] >>> 3;
         int s1 = this.rotateRight(words[index - 2], 17) ^ this.rotateRight(words[index - 2], 19) ^ words[index - 2] >>> 10;
         words[index] = words[index - 16] + s0 + words[index - 7] + s1;
      }

      int a = this.hashState[0];
      int b = this.hashState[1];
      int c = this.hashState[2];
      int d = this.hashState[3];
      int e = this.hashState[4];
      int f = this.hashState[5];
      int g = this.hashState[6];
      int h = this.hashState[7];

      // Runs the 64 compression rounds; int addition wraps mod 2^32, which the algorithm relies
      // on.
      for(int round = 0; round < 64; ++round) {
         int sigma0 = this.rotateRight(a, 2) ^ this.rotateRight(a, 13) ^ this.rotateRight(a, 22);
         int majority = a & b ^ a & c ^ b & c;
         int temp2 = sigma0 + majority;
         int sigma1 = this.rotateRight(e, 6) ^ this.rotateRight(e, 11) ^ this.rotateRight(e, 25);
         int choiceSum = (e & f ^ ~e & g) + ROUND_CONSTANTS[round] + words[round];
         int temp1 = h + sigma1 + choiceSum;
         d += temp1;
         h = g;
         g = f;
         f = e;
         e = d;
         d = c;
         c = b;
         b = a;
         a = temp1 + temp2;
      }

      // The round result is added into the chaining state, and the buffer is marked empty for the
      // next block.
      this.hashState[0] += a;
      this.hashState[1] += b;
      this.hashState[2] += c;
      this.hashState[3] += d;
      this.hashState[4] += e;
      this.hashState[5] += f;
      this.hashState[6] += g;
      this.hashState[7] += h;
      this.bufferLength = 0;
   }

   static {
      ROUND_CONSTANTS = new int[]{0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
         0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
         0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
         0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
         0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
         0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
         0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
         0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2};
   }
}
