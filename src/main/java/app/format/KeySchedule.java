/*
 * Implements DES with tables given as 1-based bit positions and one generic permute that applies
 * each of them. expandKey turns an 8-byte key into the packed 16-subkey schedule; crypt runs the
 * initial permutation, 16 Feistel rounds through feistel and the final permutation on a big-endian
 * 64-bit block. toBlock and fromBlock convert the caller's pair of little-endian words to and from
 * that block, so mixForward and mixBackward transform lr in place.
 */
package app.format;

/**
 * DES (FIPS 46-3). A key schedule is 32 ints: for each of the 16 rounds the two 24-bit halves of
 * its 48-bit subkey. mixForward / mixBackward encrypt / decrypt one block held as two
 * little-endian words (bytes 0-3 and 4-7).
 */
public class KeySchedule {

    /**
     * Chooses 56 of the 64 key bits; positions 8, 16, ..., 64 are absent, so those bits never
     * affect the schedule.
     */
    public static final byte[] PC1 = {
        57, 49, 41, 33, 25, 17, 9, 1, 58, 50, 42, 34, 26, 18,
        10, 2, 59, 51, 43, 35, 27, 19, 11, 3, 60, 52, 44, 36,
        63, 55, 47, 39, 31, 23, 15, 7, 62, 54, 46, 38, 30, 22,
        14, 6, 61, 53, 45, 37, 29, 21, 13, 5, 28, 20, 12, 4 };

    /**
     * Selects 48 of the 56 C||D bits as one round's subkey.
     */
    public static final byte[] PC2 = {
        14, 17, 11, 24, 1, 5, 3, 28, 15, 6, 21, 10,
        23, 19, 12, 4, 26, 8, 16, 7, 27, 20, 13, 2,
        41, 52, 31, 37, 47, 55, 30, 40, 51, 45, 33, 48,
        44, 49, 39, 56, 34, 53, 46, 42, 50, 36, 29, 32 };

    /**
     * Left rotations of C and D per round; they total 28, so both halves are back at their start
     * after round 16.
     */
    public static final byte[] SHIFTS = { 1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 1 };

    public static final byte[] IP = {
        58, 50, 42, 34, 26, 18, 10, 2, 60, 52, 44, 36, 28, 20, 12, 4,
        62, 54, 46, 38, 30, 22, 14, 6, 64, 56, 48, 40, 32, 24, 16, 8,
        57, 49, 41, 33, 25, 17, 9, 1, 59, 51, 43, 35, 27, 19, 11, 3,
        61, 53, 45, 37, 29, 21, 13, 5, 63, 55, 47, 39, 31, 23, 15, 7 };

    public static final byte[] FP = {
        40, 8, 48, 16, 56, 24, 64, 32, 39, 7, 47, 15, 55, 23, 63, 31,
        38, 6, 46, 14, 54, 22, 62, 30, 37, 5, 45, 13, 53, 21, 61, 29,
        36, 4, 44, 12, 52, 20, 60, 28, 35, 3, 43, 11, 51, 19, 59, 27,
        34, 2, 42, 10, 50, 18, 58, 26, 33, 1, 41, 9, 49, 17, 57, 25 };

    /**
     * Expands a 32-bit half to 48 bits; the edge bits 32 and 1 wrap around.
     */
    public static final byte[] E = {
        32, 1, 2, 3, 4, 5, 4, 5, 6, 7, 8, 9,
        8, 9, 10, 11, 12, 13, 12, 13, 14, 15, 16, 17,
        16, 17, 18, 19, 20, 21, 20, 21, 22, 23, 24, 25,
        24, 25, 26, 27, 28, 29, 28, 29, 30, 31, 32, 1 };

    public static final byte[] P = {
        16, 7, 20, 21, 29, 12, 28, 17, 1, 15, 23, 26, 5, 18, 31, 10,
        2, 8, 24, 14, 32, 27, 3, 9, 19, 13, 30, 6, 22, 11, 4, 25 };

    /**
     * Eight 4x16 boxes, each flattened row-major: entry row * 16 + column.
     */
    public static final byte[][] S = {
        { 14, 4, 13, 1, 2, 15, 11, 8, 3, 10, 6, 12, 5, 9, 0, 7,
          0, 15, 7, 4, 14, 2, 13, 1, 10, 6, 12, 11, 9, 5, 3, 8,
          4, 1, 14, 8, 13, 6, 2, 11, 15, 12, 9, 7, 3, 10, 5, 0,
          15, 12, 8, 2, 4, 9, 1, 7, 5, 11, 3, 14, 10, 0, 6, 13 },
        { 15, 1, 8, 14, 6, 11, 3, 4, 9, 7, 2, 13, 12, 0, 5, 10,
          3, 13, 4, 7, 15, 2, 8, 14, 12, 0, 1, 10, 6, 9, 11, 5,
          0, 14, 7, 11, 10, 4, 13, 1, 5, 8, 12, 6, 9, 3, 2, 15,
          13, 8, 10, 1, 3, 15, 4, 2, 11, 6, 7, 12, 0, 5, 14, 9 },
        { 10, 0, 9, 14, 6, 3, 15, 5, 1, 13, 12, 7, 11, 4, 2, 8,
          13, 7, 0, 9, 3, 4, 6, 10, 2, 8, 5, 14, 12, 11, 15, 1,
          13, 6, 4, 9, 8, 15, 3, 0, 11, 1, 2, 12, 5, 10, 14, 7,
          1, 10, 13, 0, 6, 9, 8, 7, 4, 15, 14, 3, 11, 5, 2, 12 },
        { 7, 13, 14, 3, 0, 6, 9, 10, 1, 2, 8, 5, 11, 12, 4, 15,
          13, 8, 11, 5, 6, 15, 0, 3, 4, 7, 2, 12, 1, 10, 14, 9,
          10, 6, 9, 0, 12, 11, 7, 13, 15, 1, 3, 14, 5, 2, 8, 4,
          3, 15, 0, 6, 10, 1, 13, 8, 9, 4, 5, 11, 12, 7, 2, 14 },
        { 2, 12, 4, 1, 7, 10, 11, 6, 8, 5, 3, 15, 13, 0, 14, 9,
          14, 11, 2, 12, 4, 7, 13, 1, 5, 0, 15, 10, 3, 9, 8, 6,
          4, 2, 1, 11, 10, 13, 7, 8, 15, 9, 12, 5, 6, 3, 0, 14,
          11, 8, 12, 7, 1, 14, 2, 13, 6, 15, 0, 9, 10, 4, 5, 3 },
        { 12, 1, 10, 15, 9, 2, 6, 8, 0, 13, 3, 4, 14, 7, 5, 11,
          10, 15, 4, 2, 7, 12, 9, 5, 6, 1, 13, 14, 0, 11, 3, 8,
          9, 14, 15, 5, 2, 8, 12, 3, 7, 0, 4, 10, 1, 13, 11, 6,
          4, 3, 2, 12, 9, 5, 15, 10, 11, 14, 1, 7, 6, 0, 8, 13 },
        { 4, 11, 2, 14, 15, 0, 8, 13, 3, 12, 9, 7, 5, 10, 6, 1,
          13, 0, 11, 7, 4, 9, 1, 10, 14, 3, 5, 12, 2, 15, 8, 6,
          1, 4, 11, 13, 12, 3, 7, 14, 10, 15, 6, 8, 0, 5, 9, 2,
          6, 11, 13, 8, 1, 4, 10, 7, 9, 5, 0, 15, 14, 2, 3, 12 },
        { 13, 2, 8, 4, 6, 15, 11, 1, 10, 9, 3, 14, 5, 0, 12, 7,
          1, 15, 13, 8, 10, 3, 7, 4, 12, 5, 6, 11, 0, 14, 9, 2,
          7, 11, 4, 1, 9, 12, 14, 2, 0, 6, 10, 13, 15, 3, 5, 8,
          2, 1, 14, 7, 4, 10, 8, 13, 15, 12, 9, 0, 3, 5, 6, 11 } };

    // Picks the bits of value (width bits, numbered from 1 at the top) listed in table
    public static long permute(long value, int width, byte[] table) {
        // The output has table.length bits, the first table entry becoming its highest bit.
        // Example: with width 64, position 1 reads bit 63 and position 64 reads bit 0.
        long result = 0;
        for (byte position : table) {
            result = (result << 1) | ((value >>> (width - position)) & 1);
        }
        return result;
    }

    /** Builds the 16 subkeys of the 8-byte key at off. */
    public static void expandKey(byte[] key, int off, int[] schedule) {
        long k = 0;
        for (int i = 0; i < 8; i++) {
            // Key bytes are read big-endian, so key[off] supplies bit positions 1-8.
            k = (k << 8) | (key[off + i] & 0xFF);
        }
        long cd = permute(k, 64, PC1);
        // C is the upper 28 bits of the PC1 result, D the lower 28.
        long c = cd >>> 28;
        long d = cd & 0xFFFFFFFL;
        for (int round = 0; round < 16; round++) {
            for (int s = 0; s < SHIFTS[round]; s++) {
                // A 28-bit rotate left; the mask drops the bit shifted past position 27.
                c = ((c << 1) | (c >>> 27)) & 0xFFFFFFFL;
                d = ((d << 1) | (d >>> 27)) & 0xFFFFFFFL;
            }
            long subkey = permute((c << 28) | d, 56, PC2);
            // The 48-bit subkey is split so both ints stay non-negative: bits 47-24 in the even
            // slot, 23-0 in the odd one; schedule needs 32 entries.
            schedule[2 * round] = (int) (subkey >>> 24);
            schedule[2 * round + 1] = (int) (subkey & 0xFFFFFF);
        }
    }

    public static int feistel(int r, int[] schedule, int round) {
        // Rebuilds the 48-bit subkey from its two halves and XORs it with the expanded half; both
        // halves are below 2^24, so the OR needs no masking.
        long x = permute(r & 0xFFFFFFFFL, 32, E) ^ (((long) schedule[2 * round] << 24) | schedule[2 * round + 1]);
        int out = 0;
        for (int box = 0; box < 8; box++) {
            // Box 0 takes the top six bits (47-42), box 7 the bottom six.
            int six = (int) (x >>> (42 - 6 * box)) & 0x3F;
            // Row is the outer two bits, column the middle four. Example: six = 35 (binary 100011)
            // gives row 3, column 1, so box 0 yields S[0][49], which is 12.
            int row = ((six >>> 4) & 2) | (six & 1);
            out = (out << 4) | S[box][row * 16 + ((six >>> 1) & 0xF)];
        }
        return (int) permute(out & 0xFFFFFFFFL, 32, P);
    }

    /** DES on a 64-bit big-endian block; decrypt runs the subkeys backwards. */
    public static long crypt(long block, int[] schedule, boolean decrypt) {
        long ip = permute(block, 64, IP);
        int l = (int) (ip >>> 32);
        int r = (int) ip;
        for (int i = 0; i < 16; i++) {
            int t = r;
            // Decryption uses subkeys 15 down to 0; that order is the only difference from
            // encryption.
            r = l ^ feistel(r, schedule, decrypt ? 15 - i : i);
            l = t;
        }
        // Writing r before l undoes the swap of the last round before FP is applied.
        return permute(((r & 0xFFFFFFFFL) << 32) | (l & 0xFFFFFFFFL), 64, FP);
    }

    public static long toBlock(int[] lr) {
        // lr[0] holds bytes 0-3 little-endian, so reverseBytes puts byte 0 in the top byte of the
        // block; fromBlock is the exact inverse.
        return (Integer.reverseBytes(lr[0]) & 0xFFFFFFFFL) << 32 | (Integer.reverseBytes(lr[1]) & 0xFFFFFFFFL);
    }

    public static void fromBlock(long block, int[] lr) {
        lr[0] = Integer.reverseBytes((int) (block >>> 32));
        lr[1] = Integer.reverseBytes((int) block);
    }

    public static void mixForward(int[] lr, int[] schedule) {
        // Overwrites lr with the result.
        fromBlock(crypt(toBlock(lr), schedule, false), lr);
    }

    public static void mixBackward(int[] lr, int[] schedule) {
        fromBlock(crypt(toBlock(lr), schedule, true), lr);
    }
}
