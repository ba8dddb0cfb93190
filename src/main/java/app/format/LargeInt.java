/*
 * Holds a non-negative integer as 32-bit limbs with an explicit used count, converting to
 * BigInteger for every arithmetic step and back through set. set is the one place that computes
 * wordCount and enforces CAPACITY, so every operation that writes a result shares that size check
 * and exception. Limbs at or above wordCount are never read, so they may keep old values.
 */
package app.format;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Mutable unsigned multi-precision integer: little-endian 32-bit limbs in words[0..wordCount).
 * A wordCount of 0 is zero (for points, the point at infinity). The static operations write their
 * result into the last argument; the arithmetic runs on BigInteger.
 */
public class LargeInt {
    /**
     * Upper bound on wordCount: 768 x 32 = 24576 bits.
     */
    public static final int CAPACITY = 768;
    public static String overflowMessage = "LargeInt: value exceeds " + CAPACITY + " words";
    static final SecureRandom random = new SecureRandom();

    public int[] words = new int[CAPACITY];
    public int wordCount;

    public BigInteger toBigInteger() {
        // Limb i fills the four bytes ending 4i from the end, most significant first; e.g.
        // wordCount 2 with words[0] = 1 gives 8 bytes whose last is 1. A wordCount of 0 gives an
        // empty array, read as zero.
        byte[] b = new byte[wordCount * 4];
        for (int i = 0; i < wordCount; i++) {
            int w = words[i];
            int p = b.length - 4 * i;
            b[p - 1] = (byte) w;
            b[p - 2] = (byte) (w >>> 8);
            b[p - 3] = (byte) (w >>> 16);
            b[p - 4] = (byte) (w >>> 24);
        }
        return new BigInteger(1, b);
    }

    // Stores a non-negative value with the fewest words.
    public void set(BigInteger v) {
        if (v.signum() < 0)
            throw new CryptoException(overflowMessage);
        // Rounds the bit length up to whole words: 2^32 has bitLength 33, so n is 2; zero has
        // bitLength 0, so n is 0.
        int n = (v.bitLength() + 31) >>> 5;
        if (n > CAPACITY)
            throw new CryptoException(overflowMessage);
        for (int i = 0; i < n; i++)
            words[i] = v.shiftRight(32 * i).intValue();
        wordCount = n;
    }

    // Big-endian bytes in, limbs out.
    public static void fromBytesRange(byte[] b, int off, int len, LargeInt out) {
        // Skips the copy when the whole array is the value.
        out.set(new BigInteger(1, b.length == len && off == 0 ? b : java.util.Arrays.copyOfRange(b, off, off + len)));
    }

    public static void fromArray(byte[] b, LargeInt out) {
        fromBytesRange(b, 0, b.length, out);
    }

    public static void assign(LargeInt dst, LargeInt src) {
        // Only the used limbs are copied; dst's higher limbs keep their contents but fall outside
        // its new wordCount.
        System.arraycopy(src.words, 0, dst.words, 0, src.wordCount);
        dst.wordCount = src.wordCount;
    }

    public static void add(LargeInt a, LargeInt b, LargeInt out) {
        out.set(a.toBigInteger().add(b.toBigInteger()));
    }

    public static void multiply(LargeInt a, LargeInt b, LargeInt out) {
        out.set(a.toBigInteger().multiply(b.toBigInteger()));
    }

    // Writes a mod m (the quotient is not kept).
    public static void divide(LargeInt a, LargeInt m, LargeInt out) {
        out.set(a.toBigInteger().mod(m.toBigInteger()));
    }

    public static void modInverse(LargeInt a, LargeInt m, LargeInt scratch, LargeInt out) {
        // BigInteger.modInverse throws ArithmeticException when a has no inverse modulo m.
        out.set(a.toBigInteger().modInverse(m.toBigInteger()));
    }

    public static void shiftRight(LargeInt x, int bits) {
        x.set(x.toBigInteger().shiftRight(bits));
    }

    public static int bitLength(LargeInt x) {
        return x.toBigInteger().bitLength();
    }

    public static boolean isZero(LargeInt x) {
        // True for wordCount 0 and also for any count whose limbs are all zero.
        for (int i = 0; i < x.wordCount; i++)
            if (x.words[i] != 0)
                return false;
        return true;
    }

    // Strictly a > b.
    public static boolean isGreater(LargeInt a, LargeInt b) {
        return a.toBigInteger().compareTo(b.toBigInteger()) > 0;
    }

    public static boolean sameValue(LargeInt a, LargeInt b) {
        return a.toBigInteger().equals(b.toBigInteger());
    }

    // A random value of nWords words.
    public static void randomize(LargeInt x, int nWords) {
        if (nWords > CAPACITY)
            throw new CryptoException(overflowMessage);
        // The top limb may come out 0, so wordCount can exceed the minimal count set would give.
        for (int i = 0; i < nWords; i++)
            x.words[i] = random.nextInt();
        x.wordCount = nWords;
    }
}
