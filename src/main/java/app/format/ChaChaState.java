/*
 * ChaCha20 stream cipher over a 16-word state. init loads the constants, key, counter and nonce
 * into state, and process XORs data in place with the keystream. The offset into the current
 * 64-byte keystream block is kept in position, so data can be fed in pieces of any size and a
 * later call continues mid-block. The arrays are handed to the static xorKeyStream, which reads
 * state, overwrites working and keyStream, and increments the counter word. reset and the
 * constructor zero everything, so init must run before process.
 */
package app.format;

import app.format2.AddressUtils;

public class ChaChaState {

    /**
     * Words 0–3 hold the constants and 4–11 the key. With a 12-byte nonce, word 12 is the block
     * counter and 13–15 the nonce; with an 8-byte nonce, words 12–13 are the counter and 14–15 the
     * nonce.
     */
    public int[] state = new int[16];
    /**
     * Scratch copy that the rounds scramble, so state still holds the input block for the final
     * addition.
     */
    public int[] working = new int[16];
    /**
     * The last generated block, kept between calls so a call that starts mid-block reuses its
     * remaining bytes.
     */
    public byte[] keyStream = new byte[64];
    /**
     * Offset 0–63 in keyStream of the next byte to use.
     */
    public int position = 0;
    public static final int[] CONSTANTS = ChaCha20Core.sigma32;

   public ChaChaState() {
      this.reset();
   }

   /**
    * Java masks int shift counts to five bits, so -shift acts as 32 - shift; a shift of 8 yields
    * value << 8 | value >>> 24.
    */
   public static int rotateLeft(int value, int shift) {
      return value >>> -shift | value << shift;
   }

   /**
    * Assembles four bytes in little-endian order, masking away byte sign extension; bytes 01 02 03
    * 04 give 0x04030201.
    */
   public static int readLittleEndian(byte[] data, int offset) {
      return data[offset + 3] << 24 & -16777216 | data[offset + 2] << 16 & 16711680 | data[offset + 1] << 8 & '\uff00' | data[offset] & 255;
   }

   /**
    * Each byte is XORed with keystream byte (index + position) % 64, and a fresh block is
    * generated whenever that index is 0. With position 60 and 10 bytes, bytes 0–3 use old
    * keyStream bytes 60–63, then a new block serves the other six. The new position is not
    * returned, so the caller must track it.
    */
   public static void xorKeyStream(byte[] data, int[] state, int[] working, byte[] keyStream, int position) throws LicenseException {
      // The 20 rounds run as ten loop passes, each a column round followed by a diagonal round,
      // using quarter rounds with rotations 16, 12, 8 and 7.
      int rounds = 20;

      for(int index = 0; index < data.length; ++index) {
         int streamPos = (index + position) % 64;
         if(streamPos == 0) {
            // generate the next 64-byte key stream block
            System.arraycopy(state, 0, working, 0, 16);

            int round;
            int t;
            for(round = rounds; round > 0; round -= 2) {
               // Column quarter rounds on words (0,4,8,12), (1,5,9,13), (2,6,10,14) and
               // (3,7,11,15).
               working[0] += working[4];
               t = working[0] ^ working[12];
               working[12] = (t << 16 | t >>> 16);
               working[8] += working[12];
               t = working[4] ^ working[8];
               working[4] = (t << 12 | t >>> 20);
               working[0] += working[4];
               t = working[0] ^ working[12];
               working[12] = (t << 8 | t >>> 24);
               working[8] += working[12];
               t = working[4] ^ working[8];
               working[4] = (t << 7 | t >>> 25);
               working[1] += working[5];
               t = working[1] ^ working[13];
               working[13] = (t << 16 | t >>> 16);
               working[9] += working[13];
               t = working[5] ^ working[9];
               working[5] = (t << 12 | t >>> 20);
               working[1] += working[5];
               t = working[1] ^ working[13];
               working[13] = (t << 8 | t >>> 24);
               working[9] += working[13];
               t = working[5] ^ working[9];
               working[5] = (t << 7 | t >>> 25);
               working[2] += working[6];
               t = working[2] ^ working[14];
               working[14] = (t << 16 | t >>> 16);
               working[10] += working[14];
               t = working[6] ^ working[10];
               working[6] = (t << 12 | t >>> 20);
               working[2] += working[6];
               t = working[2] ^ working[14];
               working[14] = (t << 8 | t >>> 24);
               working[10] += working[14];
               t = working[6] ^ working[10];
               working[6] = (t << 7 | t >>> 25);
               working[3] += working[7];
               t = working[3] ^ working[15];
               working[15] = (t << 16 | t >>> 16);
               working[11] += working[15];
               t = working[7] ^ working[11];
               working[7] = (t << 12 | t >>> 20);
               working[3] += working[7];
               t = working[3] ^ working[15];
               working[15] = (t << 8 | t >>> 24);
               working[11] += working[15];
               t = working[7] ^ working[11];
               working[7] = (t << 7 | t >>> 25);
               // Diagonal quarter rounds on words (0,5,10,15), (1,6,11,12), (2,7,8,13) and
               // (3,4,9,14).
               working[0] += working[5];
               t = working[0] ^ working[15];
               working[15] = (t << 16 | t >>> 16);
               working[10] += working[15];
               t = working[5] ^ working[10];
               working[5] = (t << 12 | t >>> 20);
               working[0] += working[5];
               t = working[0] ^ working[15];
               working[15] = (t << 8 | t >>> 24);
               working[10] += working[15];
               t = working[5] ^ working[10];
               working[5] = (t << 7 | t >>> 25);
               working[1] += working[6];
               t = working[1] ^ working[12];
               working[12] = (t << 16 | t >>> 16);
               working[11] += working[12];
               t = working[6] ^ working[11];
               working[6] = (t << 12 | t >>> 20);
               working[1] += working[6];
               t = working[1] ^ working[12];
               working[12] = (t << 8 | t >>> 24);
               working[11] += working[12];
               t = working[6] ^ working[11];
               working[6] = (t << 7 | t >>> 25);
               working[2] += working[7];
               t = working[2] ^ working[13];
               working[13] = (t << 16 | t >>> 16);
               working[8] += working[13];
               t = working[7] ^ working[8];
               working[7] = (t << 12 | t >>> 20);
               working[2] += working[7];
               t = working[2] ^ working[13];
               working[13] = (t << 8 | t >>> 24);
               working[8] += working[13];
               t = working[7] ^ working[8];
               working[7] = (t << 7 | t >>> 25);
               working[3] += working[4];
               t = working[3] ^ working[14];
               working[14] = (t << 16 | t >>> 16);
               working[9] += working[14];
               t = working[4] ^ working[9];
               working[4] = (t << 12 | t >>> 20);
               working[3] += working[4];
               t = working[3] ^ working[14];
               working[14] = (t << 8 | t >>> 24);
               working[9] += working[14];
               t = working[4] ^ working[9];
               working[4] = (t << 7 | t >>> 25);
            }

            // Adds the unscrambled state to each mixed word and writes it little-endian into
            // keyStream bytes 4w to 4w+3.
            for(int word = 0; word < 16; ++word) {
               int value = working[word] + state[word];
               int pos = word * 4;
               int next = pos + 1;
               keyStream[pos] = (byte)value;
               pos = next + 1;
               keyStream[next] = (byte)(value >>> 8);
               keyStream[pos] = (byte)(value >>> 16);
               keyStream[pos + 1] = (byte)(value >>> 24);
            }

            // Only word 12 is advanced after each block. If it wraps to zero, LicenseException
            // ends the call, and bytes already processed in this call stay XORed.
            ++state[12];
            if(state[12] == 0) {
               throw new LicenseException(AddressUtils.decodeString("", 0, 28, 99));
            }
         }

         byte plain = data[index];
         byte stream = keyStream[streamPos];
         data[index] = (byte)(plain ^ stream);
      }

   }

   /**
    * Afterwards state holds no constants or key, so the keystream would be meaningless until init
    * runs again.
    */
   public void reset() {
      for(int i = 0; i < 16; ++i) {
         int[] state = this.state;
         this.working[i] = 0;
         state[i] = 0;
      }

      for(int i = 0; i < 64; ++i) {
         this.keyStream[i] = 0;
      }

      this.position = 0;
   }

   public void process(byte[] data) throws LicenseException {
      xorKeyStream(data, this.state, this.working, this.keyStream, this.position);
      // For example, position 60 plus 10 bytes gives 6.
      this.position = (this.position + data.length) % 64;
   }

   /**
    * Reads 32 key bytes. A 12-byte nonce keeps only the low 32 bits of counter, while an 8-byte
    * nonce splits it into low word 12 and high word 13. Other nonce lengths leave words 12–15 as
    * they were. position and keyStream are not touched here.
    */
   public void init(byte[] key, byte[] nonce, long counter) {
      int[] state = this.state;
      System.arraycopy(CONSTANTS, 0, state, 0, 4);
      state[4] = readLittleEndian(key, 0);
      state[5] = readLittleEndian(key, 4);
      state[6] = readLittleEndian(key, 8);
      state[7] = readLittleEndian(key, 12);
      state[8] = readLittleEndian(key, 16);
      state[9] = readLittleEndian(key, 20);
      state[10] = readLittleEndian(key, 24);
      state[11] = readLittleEndian(key, 28);
      if(nonce.length == 12) {
         state[12] = (int)counter;
         state[13] = readLittleEndian(nonce, 0);
         state[14] = readLittleEndian(nonce, 4);
         state[15] = readLittleEndian(nonce, 8);
      } else if(nonce.length == 8) {
         state[12] = (int)counter;
         state[13] = (int)(counter >>> 32);
         state[14] = readLittleEndian(nonce, 0);
         state[15] = readLittleEndian(nonce, 4);
      }

   }
}
