/*
 * Generates a keystream using the Salsa20 state layout and its quarter-round rotations of 7, 9, 13
 * and 18. init loads constants, key, nonce and a 64-bit block counter into state, and chachaBlock
 * turns state into a 64-byte block. process XORs that keystream into data in place, carrying
 * position across calls, and init must run before it. With variant 1, a 24-byte nonce first
 * derives a subkey by running the block function over the key and the first 16 nonce bytes.
 */
package app.format;

public class ChaCha20Core
{
  public static final int[] sigma16;
  public static final int[] sigma32;
  public int[] state = new int[16];
  public int[] workingState = new int[16];
  public byte[] keystreamBlock = new byte[64];
  public int position = 0;
  public int rounds = 20;

  /**
   * Shifting right by -distance uses only the low five bits, so it equals a shift of 32 -
   * distance; distance 7 gives value >>> 25 | value << 7.
   */
  public static int rotateLeft(int value, int distance)
  {
    return value >>> -distance | value << distance;
  }

  /**
   * Each byte is masked after shifting because Java bytes sign-extend; bytes 01 02 03 04 yield
   * 0x04030201.
   */
  public static int readLittleEndianInt(byte[] data, int offset)
  {
    return (data[offset] & 0xFF) | (data[(offset + 1)] << 8 & 0xFF00) | (data[(offset + 2)] << 16 & 0xFF0000) | (data[(offset + 3)] << 24 & 0xFF000000);
  }

  /**
   * Copies input into x and runs one column-then-row double round per 2 of rounds, so 20 gives 10.
   * It then adds input back word by word and writes the 16 words little-endian into out.
   */
  public static void chachaBlock(int rounds, int[] input, int[] x, byte[] out)
  {
    System.arraycopy(input, 0, x, 0, 16);
    for (; rounds > 0; rounds -= 2)
    {
      x[4] ^= rotateLeft(x[0] + x[12], 7);
      x[8] ^= rotateLeft(x[4] + x[0], 9);
      x[12] ^= rotateLeft(x[8] + x[4], 13);
      x[0] ^= rotateLeft(x[12] + x[8], 18);
      x[9] ^= rotateLeft(x[5] + x[1], 7);
      x[13] ^= rotateLeft(x[9] + x[5], 9);
      x[1] ^= rotateLeft(x[13] + x[9], 13);
      x[5] ^= rotateLeft(x[1] + x[13], 18);
      x[14] ^= rotateLeft(x[10] + x[6], 7);
      x[2] ^= rotateLeft(x[14] + x[10], 9);
      x[6] ^= rotateLeft(x[2] + x[14], 13);
      x[10] ^= rotateLeft(x[6] + x[2], 18);
      x[3] ^= rotateLeft(x[15] + x[11], 7);
      x[7] ^= rotateLeft(x[3] + x[15], 9);
      x[11] ^= rotateLeft(x[7] + x[3], 13);
      x[15] ^= rotateLeft(x[11] + x[7], 18);
      x[1] ^= rotateLeft(x[0] + x[3], 7);
      x[2] ^= rotateLeft(x[1] + x[0], 9);
      x[3] ^= rotateLeft(x[2] + x[1], 13);
      x[0] ^= rotateLeft(x[3] + x[2], 18);
      x[6] ^= rotateLeft(x[5] + x[4], 7);
      x[7] ^= rotateLeft(x[6] + x[5], 9);
      x[4] ^= rotateLeft(x[7] + x[6], 13);
      x[5] ^= rotateLeft(x[4] + x[7], 18);
      x[11] ^= rotateLeft(x[10] + x[9], 7);
      x[8] ^= rotateLeft(x[11] + x[10], 9);
      x[9] ^= rotateLeft(x[8] + x[11], 13);
      x[10] ^= rotateLeft(x[9] + x[8], 18);
      x[12] ^= rotateLeft(x[15] + x[14], 7);
      x[13] ^= rotateLeft(x[12] + x[15], 9);
      x[14] ^= rotateLeft(x[13] + x[12], 13);
      x[15] ^= rotateLeft(x[14] + x[13], 18);
    }
    for (int i = 0; i < 16; i++)
    {
      x[i] += input[i];
      int value = x[i];
      out[(i * 4)] = ((byte) value);
      out[(i * 4 + 1)] = ((byte) (value >>> 8));
      out[(i * 4 + 2)] = ((byte) (value >>> 16));
      out[(i * 4 + 3)] = ((byte) (value >>> 24));
    }
  }

  public void process(byte[] data)
  {
    int[] keyStream = this.state;
    int[] text = this.workingState;
    byte[] output = this.keystreamBlock;
    int firstLen = this.position;
    int localRounds = this.rounds;
    for (int i = 0; i < data.length; i++)
    {
      // position is the offset left by the previous call, so a new block is generated only on a
      // 64-byte boundary; otherwise the block already in keystreamBlock is reused.
      int positionInBlock = (i + firstLen) % 64;
      if (positionInBlock == 0)
      {
        chachaBlock(localRounds, keyStream, text, output);
        // Words 8 and 9 form the 64-bit block counter, low word first; the carry reaches word 9
        // only when word 8 wraps to zero.
        keyStream[8] += 1;
        if (keyStream[8] == 0)
          keyStream[9] += 1;
      }
      data[i] ^= output[positionInBlock];
    }
    this.position += data.length;
    // After 100 bytes from position 0, position becomes 36, so the next call continues 36 bytes
    // into the current block.
    this.position &= 63;
  }

  public void init(byte[] key, byte[] iv, long power, int roundCount, int variant)
  {
    try
    {
      boolean enabled = variant == 1;
      // Variant 1 requires a 32-byte key and a 24-byte nonce; any other variant takes a 16- or
      // 32-byte key and an 8-byte nonce, and anything else raises LicenseException.
      if ((!enabled) && (key.length != 32) && (key.length != 16))
        throw new LicenseException(IntTripleFormatter.formatTriple01(0, 37, 54));
      if ((enabled) && (key.length != 32))
        throw new LicenseException(IntTripleFormatter.formatTriple01(37, 31, 33));
      if ((!enabled) && (iv.length != 8))
        throw new LicenseException(IntTripleFormatter.formatTriple01(68, 34, 19));
      if ((enabled) && (iv.length != 24))
        throw new LicenseException(IntTripleFormatter.formatTriple01(102, 36, 76));
      // A 16-byte key is loaded twice, into words 1-4 and 11-14, and selects sigma16 instead of
      // sigma32.
      boolean keySize = key.length == 16;
      int[] localState = this.state;
      // The constants go to words 0, 5, 10 and 15.
      for (int i = 0; i < 4; i++)
      {
        localState[(i * 5)] = (keySize ? sigma16[i] : sigma32[i]);
      }
      localState[1] = readLittleEndianInt(key, 0);
      localState[2] = readLittleEndianInt(key, 4);
      localState[3] = readLittleEndianInt(key, 8);
      localState[4] = readLittleEndianInt(key, 12);
      localState[11] = readLittleEndianInt(key, keySize ? 0 : 16);
      localState[12] = readLittleEndianInt(key, keySize ? 4 : 20);
      localState[13] = readLittleEndianInt(key, keySize ? 8 : 24);
      localState[14] = readLittleEndianInt(key, keySize ? 12 : 28);
      localState[6] = readLittleEndianInt(iv, 0);
      localState[7] = readLittleEndianInt(iv, 4);
      // The counter's low 32 bits go to word 8 and its high bits to word 9.
      localState[8] = ((int) power);
      localState[9] = ((int) (power >>> 32));
      // The 24-byte nonce variant derives a subkey from the first 16 nonce bytes
      if (enabled)
      {
        localState[8] = readLittleEndianInt(iv, 8);
        localState[9] = readLittleEndianInt(iv, 12);
        int[] hchacha;
        hchacha = new int[16];
        // The subkey derivation always uses 20 rounds, whatever roundCount is.
        chachaBlock(20, localState, hchacha, new byte[64]);
        // chachaBlock added the input back, so subtracting it recovers the raw round output of
        // words 0, 5, 10, 15 and 6 to 9, which become the new key words.
        localState[1] = (hchacha[0] - localState[0]);
        localState[2] = (hchacha[5] - localState[5]);
        localState[3] = (hchacha[10] - localState[10]);
        localState[4] = (hchacha[15] - localState[15]);
        localState[11] = (hchacha[6] - localState[6]);
        localState[12] = (hchacha[7] - localState[7]);
        localState[13] = (hchacha[8] - localState[8]);
        localState[14] = (hchacha[9] - localState[9]);
        // The last 8 nonce bytes and the counter then fill the usual nonce and counter words.
        localState[6] = readLittleEndianInt(iv, 16);
        localState[7] = readLittleEndianInt(iv, 20);
        localState[8] = ((int) power);
        localState[9] = ((int) (power >>> 32));
      }
      this.rounds = roundCount;
      // Resetting position makes the first process call generate a fresh block.
      this.position = 0;
    } catch (Throwable thrown)
    {
      // The helper never returns; the throw only lets the compiler see that the path ends here.
      throw rethrowUnchecked(thrown);
    }
  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
  {
    throw (T) thrown;
  }

  static
  {
    sigma32 = new int[] { 1634760805, 857760878, 2036477234, 1797285236 };

    sigma16 = new int[] { 1634760805, 824206446, 2036477238, 1797285236 };
  }
}
