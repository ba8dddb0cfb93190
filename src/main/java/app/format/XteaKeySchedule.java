/*
 * expandKey packs the key into four ints with makeInts, and processBlock runs the forward rounds
 * of variant 1, 32 of them, on the block in place.
 */
package app.format;

/**
 * XTEA (Needham and Wheeler, 1997) with the standard 32 cycles, big-endian words.
 */
public class XteaKeySchedule {

    public static int[] expandKey(byte[] key) {
        int[] words = new int[4];
        XteaCipher3.makeInts(key, words);
        return words;
    }

    public static void processBlock(byte[] block, int[] key) {
        XteaCipher3.updateBlock(block, key, 32, 1);
    }
}
