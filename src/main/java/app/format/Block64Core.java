/*
 * cryptBlock packs the 8 bytes big-endian into a long, runs KeySchedule.crypt with the schedule,
 * and writes the result back in place, so block needs at least 8 bytes.
 */
package app.format;

/**
 * Single DES on an 8-byte block, with a 32-int key schedule (see KeySchedule).
 */
public class Block64Core {

    public static void expandKey(byte[] key, int off, int[] schedule) {
        KeySchedule.expandKey(key, off, schedule);
    }

    public static void cryptBlock(byte[] block, int[] schedule) {
        long b = 0;
        for (int i = 0; i < 8; i++) {
            b = (b << 8) | (block[i] & 0xFF);
        }
        b = KeySchedule.crypt(b, schedule, false);
        for (int i = 7; i >= 0; i--) {
            block[i] = (byte) b;
            b >>>= 8;
        }
    }
}
