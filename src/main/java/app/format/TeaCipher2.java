/*
 * Block mode built on TeaCipher. The constructor loads the 16-byte key into four ints, key9, and
 * uses the IV length as the block size. Modes 3, 4 and 6 pass inputBuffer to TeaCipher.encrypt;
 * every other mode runs the XXTEA inverse written out here, in place, over inputBuffer.
 */
package app.format;

public class TeaCipher2 extends BlockCipherMode4 {

   public TeaCipher2 (byte[] key, byte[] iv, int mode, int paddingMode, int keyLength) {
      super (iv, iv.length, iv.length, mode, paddingMode, keyLength);
      int[] value = new int[4];
      TeaCipher.loadKey (key, value);
      key9 = value;
      finished = true;
   }

   @Override
   public void advanceBlock () {
      // Modes 3, 4 and 6 run the forward XXTEA. The other modes decrypt XXTEA over the whole buffer, which has to
      // be at least 8 bytes (n ≥ 2).
      if (mode == 4 || mode == 3 || mode == 6) {
         TeaCipher.encrypt (inputBuffer, key9);
         return;
      }
      // XXTEA decryption over the whole buffer
      byte[] data = inputBuffer;
      int[] key = key9;
      int n = data.length >>> 2;
      // For an 8-byte buffer, n is 2, so rounds is 6 + 26 = 32. sum starts at 32 × DELTA and falls
      // by DELTA each round, so it reaches zero after exactly that many rounds.
      int rounds = 6 + 52 / n;
      int sum = 0;
      int z = 0, y = 0, e = 0, p = 0;
      int DELTA = 0x9e3779b9;
      int[] data9 = new int[n];
      for (int loop = 0; loop < n; ++loop) {
         data9[loop] = TeaCipher.readInt (data, loop << 2);
      }
      y = data9[0];
      sum = rounds * DELTA;
      do {
         e = (sum >>> 2) & 3;
         p = n - 1;
         for (; p > 0; --p) {
            z = data9[p - 1];
            y = data9[p] -= ((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4)) ^ (sum ^ y) + (key[(p & 3) ^ e] ^ z);
         }
         z = data9[n - 1];
         // After the inner loop p is 0, so word 0 uses key index e.
         y = data9[0] -= ((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4)) ^ (sum ^ y) + (key[(p & 3) ^ e] ^ z);
         sum -= DELTA;
      } while (sum != 0);
      for (p = 0; p < n; ++p) {
         TeaCipher.writeInt (data9[p], data, p << 2);
      }
   }

   public int[] key9;
}
