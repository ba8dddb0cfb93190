/*
 * Streaming DEFLATE decompressor. setInput feeds compressed bytes into a BitReader, step advances
 * a state machine through block headers, stored blocks and Huffman-coded blocks, and decoded bytes
 * collect in a 32768-byte ring buffer. decompress hands the oldest pending bytes to the caller and
 * calls step until the request is filled or no progress is possible. Every partial read leaves
 * state, blockState and the pending fields set, so a later call resumes at the same point once
 * more input arrives.
 */
package app.format;

import app.format2.AddressUtils;

public class InflateState {

   /**
    * Number of extra bits still to read for the current length or distance code.
    */
   public int extraBits = 0;
   /**
    * Static tables indexed by length code minus 257. The constructor fills them, and every
    * construction writes the same values again.
    */
   public static int[] lengthBase = new int[29];
   public static int[] lengthExtra = new int[29];
   /**
    * Indexed by distance code; the constructor fills entries 0–29.
    */
   public static int[] distBase = new int[32];
   public static int[] distExtra = new int[32];
   public BitReader bits;
   public HuffmanDecoder literalTree;
   public HuffmanDecoder distanceTree;
   /**
    * readPos is where the next decoded byte is written, and count is how many bytes before it have
    * not yet been handed out.
    */
   public CircularBuffer window;
   public DeflateDecoder dynamicHeader;
   /**
    * 0 block header, 1 and 2 stored length and its complement, 3 stored copy, 6 dynamic header, 8
    * compressed data, 7 finished.
    */
   public int state;
   public int storedLength = 0;
   /**
    * totalRead counts bytes returned by decompress; totalWritten counts bytes passed to setInput.
    */
   public int totalRead;
   public int totalWritten;
   /**
    * 10 literal or length symbol, 11 length extra bits, 12 distance symbol, 13 distance extra bits
    * and copy.
    */
   public int blockState;
   public boolean isFinal = false;
   /**
    * Hold a match across calls that ran out of input partway through it.
    */
   public int pendingLength = 0;
   public int pendingDistance = 0;


   public InflateState() {
      // Length code 265 (index 8) has base 11 and 1 extra bit, covering 11–12; code 285 is fixed
      // at 258 with no extra bits.
      lengthBase[0] = 3;
      lengthBase[1] = 4;
      lengthBase[2] = 5;
      lengthBase[3] = 6;
      lengthBase[4] = 7;
      lengthBase[5] = 8;
      lengthBase[6] = 9;
      lengthBase[7] = 10;
      lengthBase[8] = 11;
      lengthBase[9] = 13;
      lengthBase[10] = 15;
      lengthBase[11] = 17;
      lengthBase[12] = 19;
      lengthBase[13] = 23;
      lengthBase[14] = 27;
      lengthBase[15] = 31;
      lengthBase[16] = 35;
      lengthBase[17] = 43;
      lengthBase[18] = 51;
      lengthBase[19] = 59;
      lengthBase[20] = 67;
      lengthBase[21] = 83;
      lengthBase[22] = 99;
      lengthBase[23] = 115;
      lengthBase[24] = 131;
      lengthBase[25] = 163;
      lengthBase[26] = 195;
      lengthBase[27] = 227;
      lengthBase[28] = 258;
      lengthExtra[0] = 0;
      lengthExtra[1] = 0;
      lengthExtra[2] = 0;
      lengthExtra[3] = 0;
      lengthExtra[4] = 0;
      lengthExtra[5] = 0;
      lengthExtra[6] = 0;
      lengthExtra[7] = 0;
      lengthExtra[8] = 1;
      lengthExtra[9] = 1;
      lengthExtra[10] = 1;
      lengthExtra[11] = 1;
      lengthExtra[12] = 2;
      lengthExtra[13] = 2;
      lengthExtra[14] = 2;
      lengthExtra[15] = 2;
      lengthExtra[16] = 3;
      lengthExtra[17] = 3;
      lengthExtra[18] = 3;
      lengthExtra[19] = 3;
      lengthExtra[20] = 4;
      lengthExtra[21] = 4;
      lengthExtra[22] = 4;
      lengthExtra[23] = 4;
      lengthExtra[24] = 5;
      lengthExtra[25] = 5;
      lengthExtra[26] = 5;
      lengthExtra[27] = 5;
      lengthExtra[28] = 0;
      // Distance code 4 has base 5 and 1 extra bit, covering 5–6; code 29 covers 24577–32768 with
      // 13 extra bits.
      distBase[0] = 1;
      distBase[1] = 2;
      distBase[2] = 3;
      distBase[3] = 4;
      distBase[4] = 5;
      distBase[5] = 7;
      distBase[6] = 9;
      distBase[7] = 13;
      distBase[8] = 17;
      distBase[9] = 25;
      distBase[10] = 33;
      distBase[11] = 49;
      distBase[12] = 65;
      distBase[13] = 97;
      distBase[14] = 129;
      distBase[15] = 193;
      distBase[16] = 257;
      distBase[17] = 385;
      distBase[18] = 513;
      distBase[19] = 769;
      distBase[20] = 1025;
      distBase[21] = 1537;
      distBase[22] = 2049;
      distBase[23] = 3073;
      distBase[24] = 4097;
      distBase[25] = 6145;
      distBase[26] = 8193;
      distBase[27] = 12289;
      distBase[28] = 16385;
      distBase[29] = 24577;
      distExtra[0] = 0;
      distExtra[1] = 0;
      distExtra[2] = 0;
      distExtra[3] = 0;
      distExtra[4] = 1;
      distExtra[5] = 1;
      distExtra[6] = 2;
      distExtra[7] = 2;
      distExtra[8] = 3;
      distExtra[9] = 3;
      distExtra[10] = 4;
      distExtra[11] = 4;
      distExtra[12] = 5;
      distExtra[13] = 5;
      distExtra[14] = 6;
      distExtra[15] = 6;
      distExtra[16] = 7;
      distExtra[17] = 7;
      distExtra[18] = 8;
      distExtra[19] = 8;
      distExtra[20] = 9;
      distExtra[21] = 9;
      distExtra[22] = 10;
      distExtra[23] = 10;
      distExtra[24] = 11;
      distExtra[25] = 11;
      distExtra[26] = 12;
      distExtra[27] = 12;
      distExtra[28] = 13;
      distExtra[29] = 13;
      this.totalWritten = 0;
      this.totalRead = 0;
      this.bits = new BitReader();
      this.window = new CircularBuffer(32768);
      this.state = 0;
   }

   public boolean finished() {
      // True only once the end has been reached and every decoded byte has been delivered.
      return this.state == 7 && this.window.count == 0;
   }

   /**
    * Returns the number of bytes copied into out, which is fewer than length when the input runs
    * out; throws when length is not positive.
    */
   public int decompress(byte[] out, int offset, int length) {
      if(length <= 0) {
         throw new CryptoException(199, IntTripleFormatter.formatTriple19(83, 34, 39));
      } else {
         int total = 0;

         do {
            CircularBuffer buf = this.window;
            int end = buf.readPos;
            int count = buf.count;
            // With more bytes pending than requested, only the oldest length bytes are taken, by
            // moving the copy's end back from readPos.
            if(length <= count) {
               end = end - count + length & buf.mask;
               count = length;
            }

            // part of the pending bytes that wraps around the end of the ring
            int wrapped = count - end;
            int destPos;
            int tail;
            // With an end of 100 and 300 bytes pending, wrapped is 200, so bytes 32568–32767 are
            // copied first and then bytes 0–99.
            if(wrapped > 0) {
               System.arraycopy(buf.data, buf.capacity - wrapped, out, offset, wrapped);
               destPos = wrapped + offset;
               tail = end;
            } else {
               destPos = offset;
               tail = count;
            }

            System.arraycopy(buf.data, end - tail, out, destPos, tail);
            if((buf.count -= count) < 0) {
               throw new CryptoException(199, AddressUtils.decodeString("", 0, 17, 82));
            }

            offset += count;
            total += count;
            this.totalRead += count;
            length -= count;
            // Once the request is filled, it keeps stepping until output is pending or no progress
            // is made, so finished() and the next call see current state.
            if(length == 0) {
               while(this.window.count <= 0 && this.step()) {
               }

               return total;
            }
         } while(this.step() || this.window.count > 0);

         return total;
      }
   }

   /**
    * Advances the state machine and returns false when more input is needed or the stream has
    * ended. Any exception raised inside, including a CryptoException with another code, is
    * rethrown as code 101.
    */
   public boolean step() {
      try {
         switch(this.state) {
         case 0:
            // After the last block ends, the next header read moves to state 7.
            if(this.isFinal) {
               this.state = 7;
               return false;
            }

            // Bit 0 is the final flag and bits 1–2 the block type. A result of -1 means the bits
            // are not yet available, and state stays 0 for a retry.
            int header = this.bits.nextBits(3);
            if(header == -1) {
               return false;
            }

            this.isFinal = (header & 1) == 1;
            switch(header >> 1) {
            case 0:
               // Stored data starts on a byte boundary.
               this.bits.alignToByte();
               this.state = 1;
               break;
            case 1:
               // fixed Huffman code lengths
               HuffmanDecoder literal;
               try {
                  // Fixed code lengths: symbols 0–143 use 8 bits, 144–255 9, 256–279 7 and 280–287
                  // 8.
                  byte[] lengths = new byte[288];

                  int i;
                  for(i = 0; i < 144; ++i) {
                     lengths[i] = 8;
                  }

                  while(i < 256) {
                     lengths[i] = 9;
                     ++i;
                  }

                  while(i < 280) {
                     lengths[i] = 7;
                     ++i;
                  }

                  while(i < 288) {
                     lengths[i] = 8;
                     ++i;
                  }

                  literal = new HuffmanDecoder(lengths);
               } catch (CryptoException ex) {
                  // Error code 101 from building the tree leaves it null; any other code
                  // propagates.
                  if(ex.errorCode != 101) {
                     throw ex;
                  }
                  literal = null;
               }

               this.literalTree = literal;
               HuffmanDecoder distance = null;

               try {
                  byte[] lengths = new byte[32];

                  for(int i = 0; i < 32; ++i) {
                     lengths[i] = 5;
                  }

                  distance = new HuffmanDecoder(lengths);
               } catch (CryptoException ex) {
                  if(ex.errorCode != 101) {
                     throw ex;
                  }
               }

               this.distanceTree = distance;
               this.blockState = 10;
               this.state = 8;
               break;
            case 2:
               this.state = 6;
               // The dynamic header is read piece by piece in state 6.
               this.dynamicHeader = new DeflateDecoder();
               break;
            default:
               // Block type 3 is rejected.
               throw new CryptoException(101, IntTripleFormatter.formatTriple19(0, 19, 113));
            }

            return true;
         case 1:
            // A result of -1 leaves state at 1 so the length is read again later.
            if((this.storedLength = this.bits.nextBits(16)) == -1) {
               return false;
            }

            this.state = 2;
         // The stored cases fall through, so a complete stored block is handled in one call.
         case 2:
            // stored block: the length is followed by its one's complement
            int check = this.bits.nextBits(16);
            if(check == -1) {
               return false;
            } else if(check != (this.storedLength ^ 0xffff)) {
               throw new CryptoException(101, IntTripleFormatter.formatTriple19(19, 11, 38));
            } else {
               this.state = 3;
            }
         case 3:
            // Copies as much as the input allows and keeps the rest of the length for later calls.
            // It returns true only while unread input remains.
            int copied = this.window.readFrom(this.bits, this.storedLength);
            if((this.storedLength -= copied) == 0) {
               this.state = 0;
               return true;
            }

            return this.bits.readPos != this.bits.endPos;
         case 6:
            // readHeader returns false until the header is complete. The trees are then built from
            // decoder.window and decoder.output, and decoding starts at once.
            if(!this.dynamicHeader.readHeader(this.bits)) {
               return false;
            } else {
               DeflateDecoder decoder = this.dynamicHeader;
               this.literalTree = new HuffmanDecoder(decoder.window);
               decoder = this.dynamicHeader;
               this.distanceTree = new HuffmanDecoder(decoder.output);
               this.state = 8;
               this.blockState = 10;
               return this.decodeBlock();
            }
         case 7:
            return false;
         case 8:
            return this.decodeBlock();
         default:
            throw new CryptoException(199, IntTripleFormatter.formatTriple19(30, 22, 15));
         }
      } catch (Exception e) {
         throw new CryptoException(101, IntTripleFormatter.formatTriple19(52, 31, 83));
      }
   }

   public void fail() {
      // Always throws, with code 150.
      throw new CryptoException(150, IntTripleFormatter.formatTriple19(117, 27, 29));
   }

   public void setInput(byte[] data, int offset, int length) {
      BitReader reader = this.bits;
      int readPos = reader.readPos;
      int endPos = reader.endPos;
      int total;
      if(readPos < endPos) {
         // keep the bytes not yet consumed in front of the new input
         total = length + endPos - readPos;
         // For example, 3 leftover bytes plus 10 new bytes give a 13-byte buffer.
         byte[] merged = new byte[total];
         System.arraycopy(reader.buffer, readPos, merged, 0, endPos - readPos);
         System.arraycopy(data, offset, merged, reader.endPos - reader.readPos, length);
         data = merged;
         offset = 0;
      } else {
         total = length;
      }

      int end = offset + total;
      // The check runs on the merged buffer, and offset > end catches a negative total.
      if(offset < 0 || end > data.length || offset > end) {
         throw new CryptoException(199, AddressUtils.decodeString("", 0, 21, 93));
      }

      // With 13 bytes, the first goes into the bit buffer above the bits already held and 12
      // remain, so the buffer always holds an even count.
      if((total & 1) != 0) {
         // an odd leading byte goes straight into the bit buffer
         int bitBuffer = reader.bitBuffer;
         int value = data[offset] & 255;
         int bitCount = reader.bitCount;
         reader.bitBuffer = value << bitCount | bitBuffer;
         reader.bitCount = bitCount + 8;
         ++offset;
      }

      reader.buffer = data;
      reader.readPos = offset;
      reader.endPos = end;
      // Only newly supplied bytes are counted, not the leftover ones.
      this.totalWritten += length;
   }

   /**
    * Returns false when input runs out mid-symbol and true otherwise, including when the window is
    * too full to go on; blockState records where to resume.
    */
   public final boolean decodeBlock() {
      CircularBuffer buf = this.window;
      int free = buf.capacity - buf.count;

      // 258 is the longest match, so each pass has room for a whole match.
      while(free >= 258) {
         int symbol;
         switch(this.blockState) {
         case 10:
            while(true) {
               symbol = this.literalTree.decode(this.bits);
               // Anything outside 0–255 ends the literal run: -1 for missing input, 256 for end of
               // block, and 257 and up for lengths.
               if((symbol & -256) != 0) {
                  break;
               }

               CircularBuffer literalOut = this.window;
               ++literalOut.count;
               literalOut.data[literalOut.readPos] = (byte)symbol;
               literalOut.readPos = literalOut.readPos + 1 & literalOut.mask;
               // Returns once free space drops below 258, so the caller can drain the window and
               // call again.
               if(--free < 258) {
                  return true;
               }
            }

            if(symbol == -1) {
               return false;
            }

            if(symbol == 256) {
               this.state = 0;
               return true;
            }

            // Symbol 265 becomes index 8, giving base 11 plus one extra bit.
            symbol -= 257;
            this.pendingLength = lengthBase[symbol];
            this.extraBits = lengthExtra[symbol];
            this.blockState = 11;
         case 11:
            // Bits are peeked before being consumed, so a shortfall leaves them unread and state
            // 11 repeats.
            if(this.extraBits > 0) {
               int extra = this.bits.peekBits(this.extraBits);
               if(extra < 0) {
                  return false;
               }

               this.pendingLength += extra;
               this.bits.consumeBits(this.extraBits);
            }

            this.blockState = 12;
         case 12:
            symbol = this.distanceTree.decode(this.bits);
            if(symbol == -1) {
               return false;
            }

            this.pendingDistance = distBase[symbol];
            this.extraBits = distExtra[symbol];
            this.blockState = 13;
         case 13:
            break;
         default:
            continue;
         }

         // A match that does not fit leaves blockState at 13 and is retried after the window
         // drains.
         if(this.pendingLength > free) {
            return true;
         }

         if(this.extraBits > 0) {
            int extra = this.bits.peekBits(this.extraBits);
            if(extra < 0) {
               return false;
            }

            this.pendingDistance += extra;
            this.bits.consumeBits(this.extraBits);
         }

         // copy the back-reference inside the ring buffer
         CircularBuffer target = this.window;
         int length = this.pendingLength;
         int distance = this.pendingDistance;
         // count grows before the copy. source is masked, so a distance larger than readPos
         // reaches back across the ring's end.
         target.count += length;
         int writePos = target.readPos;
         int source = writePos - distance & target.mask;
         int limit = target.capacity - length;
         // When neither range reaches the end of the ring no masking is needed, and readPos +
         // length stays below capacity.
         if(source <= limit && writePos < limit) {
            if(length <= distance) {
               System.arraycopy(target.data, source, target.data, writePos, length);
               target.readPos += length;
            } else {
               // Copying forward one byte at a time repeats overlapping data; with distance 3 and
               // length 7 after "abc", the output is "abcabca".
               for(int i = 0; i < length; ++i) {
                  target.data[target.readPos++] = target.data[source + i];
               }
            }
         } else {
            // General path, masking every index so both source and target wrap.
            for(int i = 0; i < length; ++i) {
               target.data[target.readPos] = target.data[source];
               target.readPos = target.readPos + 1 & target.mask;
               source = source + 1 & target.mask;
            }
         }

         free -= this.pendingLength;
         this.blockState = 10;
      }

      return true;
   }

   public int remainingInput() {
      return this.bits.remaining();
   }
}
