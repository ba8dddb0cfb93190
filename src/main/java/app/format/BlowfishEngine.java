/*
 * Static Blowfish routines used by the block mode and by bcrypt_pbkdf. Pi words, computed once
 * when the class loads, seed the boxes. expandKey mixes in a key and an optional salt,
 * encryptWords runs the 16-round Feistel network, and combine chains these into the bcrypt_pbkdf
 * hash. Callers own the state arrays: initBoxes must run before expandKey, and every routine
 * updates the passed arrays in place.
 */
package app.format;

import java.math.BigInteger;

/**
 * Blowfish core (Schneier, 1993): the P-array and S-boxes start from the hexadecimal digits of
 * pi's fractional part, then the key (and, for bcrypt, a salt) is mixed in.
 */
public class BlowfishEngine {

    // The first 18 + 4 * 256 words of pi's fractional part
    public static final int[] PI_WORDS = piWords(18 + 4 * 256);

    // pi = 16 atan(1/5) - 4 atan(1/239) (Machin), in fixed point
    public static int[] piWords(int count) {
        // 64 guard bits beyond the wanted words absorb the truncation error of the integer
        // divisions before they are shifted away.
        int bits = count * 32 + 64;
        BigInteger one = BigInteger.ONE.shiftLeft(bits);
        // one is 1.0 in fixed point with bits fraction bits, so shifts by 4 and 2 give 16
        // atan(1/5) - 4 atan(1/239).
        BigInteger pi = arctanInverse(5, one).shiftLeft(4).subtract(arctanInverse(239, one).shiftLeft(2));
        // Subtracting 3.0 leaves only the fraction, and dropping the 64 guard bits leaves exactly
        // count * 32 bits.
        BigInteger fraction = pi.subtract(BigInteger.valueOf(3).shiftLeft(bits)).shiftRight(64);
        int[] words = new int[count];
        for (int i = 0; i < count; i++) {
            // Word i is taken from the top. intValue keeps only the low 32 bits of the shifted
            // value, so words[0] holds the first 32 fraction bits.
            words[i] = fraction.shiftRight((count - 1 - i) * 32).intValue();
        }
        return words;
    }

    public static BigInteger arctanInverse(int x, BigInteger one) {
        // Series atan(1/x) = 1/x - 1/(3x^3) + 1/(5x^5) - ..., in fixed point. power holds one /
        // x^(2n+1), and the loop ends once integer division drives it to zero.
        BigInteger xx = BigInteger.valueOf((long) x * x);
        BigInteger power = one.divide(BigInteger.valueOf(x));
        BigInteger sum = power;
        for (int n = 1; power.signum() != 0; n++) {
            power = power.divide(xx);
            BigInteger term = power.divide(BigInteger.valueOf(2L * n + 1));
            // Odd n subtracts and even n adds, which gives the alternating signs.
            sum = (n & 1) == 1 ? sum.subtract(term) : sum.add(term);
        }
        return sum;
    }

    public static void initBoxes(int[] p, int[] s1, int[] s2, int[] s3, int[] s4) {
        // PI_WORDS fills 18 P words and then four runs of 256 S-box words, in that order. The
        // callers' arrays must be at least that long.
        System.arraycopy(PI_WORDS, 0, p, 0, 18);
        System.arraycopy(PI_WORDS, 18, s1, 0, 256);
        System.arraycopy(PI_WORDS, 18 + 256, s2, 0, 256);
        System.arraycopy(PI_WORDS, 18 + 512, s3, 0, 256);
        System.arraycopy(PI_WORDS, 18 + 768, s4, 0, 256);
    }

    public static int f(int[] s1, int[] s2, int[] s3, int[] s4, int x) {
        // x is split into four bytes, with the top byte indexing s1. The result is (s1 + s2) ^ s3,
        // then + s4, and the additions wrap mod 2^32.
        return ((s1[x >>> 24] + s2[(x >>> 16) & 0xFF]) ^ s3[(x >>> 8) & 0xFF]) + s4[x & 0xFF];
    }

    /** One Feistel step: a ^ F(b) ^ P[n]. */
    public static int round(int[] p, int[] s1, int[] s2, int[] s3, int[] s4, int a, int b, int n) {
        return a ^ f(s1, s2, s3, s4, b) ^ p[n];
    }

    public static void encryptWords(int[] lr, int[] p, int[] s1, int[] s2, int[] s3, int[] s4) {
        // P[0] is applied before the rounds. Each pass of the loop does two rounds with the halves
        // alternating, using P[1] to P[16], and P[17] is applied at the end.
        int left = lr[0] ^ p[0];
        int right = lr[1];
        for (int n = 1; n <= 16; n += 2) {
            right = round(p, s1, s2, s3, s4, right, left, n);
            left = round(p, s1, s2, s3, s4, left, right, n + 1);
        }
        // Writing right into lr[0] undoes the swap left by the last round.
        lr[0] = right ^ p[17];
        lr[1] = left;
    }

    public static void encryptBlock(byte[] block, int[] p, int[] s1, int[] s2, int[] s3, int[] s4) {
        // The words are big-endian, so byte 0 is the top byte of the left half.
        int[] lr = { readInt(block, 0), readInt(block, 4) };
        encryptWords(lr, p, s1, s2, s3, s4);
        writeInt(lr[0], block, 0);
        writeInt(lr[1], block, 4);
    }

    // The next 32 bits of data, read cyclically from position[0]
    public static int streamWord(byte[] data, int[] position) {
        int word = 0;
        for (int i = 0; i < 4; i++) {
            // The position wraps to 0 at data.length, so a short key or salt repeats cyclically.
            word = (word << 8) | (data[position[0]] & 0xFF);
            position[0] = (position[0] + 1) % data.length;
        }
        return word;
    }

    /** Mixes the key into the boxes; with a salt this is bcrypt's expensive key schedule step. */
    public static void expandKey(byte[] key, byte[] salt, int[] p, int[] s1, int[] s2, int[] s3, int[] s4) {
        int[] keyPosition = { 0 };
        for (int i = 0; i < 18; i++) {
            // The key, repeated as needed, is XORed into all 18 P words, four bytes per word.
            p[i] ^= streamWord(key, keyPosition);
        }
        int[] saltPosition = { 0 };
        // lr starts at zero and carries over from each encryption to the next, so every new box
        // entry depends on all earlier ones.
        int[] lr = new int[2];
        int[][] boxes = { p, s1, s2, s3, s4 };
        for (int[] box : boxes) {
            // Entries are replaced two words per encryption, in the order P, S1, S2, S3, S4: 9 + 4
            // * 128 = 521 encryptions in all. Later encryptions already use the updated entries.
            for (int i = 0; i < box.length; i += 2) {
                // With a salt, the next 64 salt bits are XORed in before each encryption, cycling
                // through the salt as the key does.
                if (salt != null) {
                    lr[0] ^= streamWord(salt, saltPosition);
                    lr[1] ^= streamWord(salt, saltPosition);
                }
                encryptWords(lr, p, s1, s2, s3, s4);
                box[i] = lr[0];
                box[i + 1] = lr[1];
            }
        }
    }

    /**
     * bcrypt_pbkdf's hash: an expensive Blowfish state from the hashed password and salt
     * encrypts a fixed 32-byte text 64 times; the words are written little-endian.
     */
    public static void combine(byte[] passwordHash, byte[] saltHash, byte[] out) {
        int[] p = new int[18];
        int[] s1 = new int[256];
        int[] s2 = new int[256];
        int[] s3 = new int[256];
        int[] s4 = new int[256];
        initBoxes(p, s1, s2, s3, s4);
        // One salted expansion, then 64 rounds of unsalted expansions that alternate the salt hash
        // and the password hash as the key.
        expandKey(passwordHash, saltHash, p, s1, s2, s3, s4);
        for (int i = 0; i < 64; i++) {
            expandKey(saltHash, null, p, s1, s2, s3, s4);
            expandKey(passwordHash, null, p, s1, s2, s3, s4);
        }
        byte[] text = "OxychromaticBlowfishSwatDynamite".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        int[] data = new int[8];
        // The text is read big-endian into 8 words, which form four 64-bit blocks.
        for (int i = 0; i < 8; i++) {
            data[i] = readInt(text, i * 4);
        }
        int[] lr = new int[2];
        // Each of the four blocks is encrypted 64 times, independently of the others, with the
        // final state.
        for (int n = 0; n < 64; n++) {
            for (int i = 0; i < 8; i += 2) {
                lr[0] = data[i];
                lr[1] = data[i + 1];
                encryptWords(lr, p, s1, s2, s3, s4);
                data[i] = lr[0];
                data[i + 1] = lr[1];
            }
        }
        // The output is little-endian per word, unlike readInt and writeInt. out needs at least 32
        // bytes.
        for (int i = 0; i < 8; i++) {
            out[4 * i] = (byte) data[i];
            out[4 * i + 1] = (byte) (data[i] >>> 8);
            out[4 * i + 2] = (byte) (data[i] >>> 16);
            out[4 * i + 3] = (byte) (data[i] >>> 24);
        }
    }

    public static int readInt(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    public static void writeInt(int v, byte[] b, int off) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }
}
