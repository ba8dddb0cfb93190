/*
 * expandKey fills the schedule and returns the round count that forwardBlock and inverseBlock then
 * need, along with that same schedule. The block is held column by column, byte 4*c+r being row r
 * of column c, and the helpers do GF(2^8) arithmetic and the round steps on that layout.
 */
package app.format;

/**
 * Rijndael with 128-, 192- or 256-bit blocks and keys (the AES proposal): rounds = max(Nb, Nk) + 6,
 * row shifts 1, 2, 3 (1, 3, 4 for 256-bit blocks). The S-box comes from AesEngine.
 */
public class BlockCipherCore {

    /** Expands the key for blocks of blockBytes; both schedules get the same round keys. */
    public static int expandKey(byte[] key, int blockBytes, int[] encSchedule, int[] decSchedule) {
        int nb = blockBytes / 4;
        int nk = key.length / 4;
        int rounds = Math.max(nb, nk) + 6;
        // With a 128-bit block and key, nb is 4, nk is 4, and there are 10 rounds and 44 words. A
        // 256-bit block with a 128-bit key needs 14 rounds and 120 words, so both schedules must
        // hold that many.
        int total = nb * (rounds + 1);
        int rcon = 1;
        for (int i = 0; i < total; i++) {
            int word;
            if (i < nk) {
                word = ((key[4 * i] & 0xFF) << 24) | ((key[4 * i + 1] & 0xFF) << 16) | ((key[4 * i + 2] & 0xFF) << 8) | (key[4 * i + 3] & 0xFF);
            } else {
                int t = encSchedule[i - 1];
                if (i % nk == 0) {
                    // Rotate, substitute and add rcon in the top byte; rcon runs 1, 2, 4, ...
                    // 0x80, 0x1B, 0x36.
                    t = subWord(Integer.rotateLeft(t, 8)) ^ (rcon << 24);
                    rcon = xtime(rcon);
                } else if (nk > 6 && i % nk == 4) {
                    t = subWord(t);
                }
                word = encSchedule[i - nk] ^ t;
            }
            encSchedule[i] = word;
            // inverseBlock reads these same round keys from the last round back.
            decSchedule[i] = word;
        }
        return rounds;
    }

    public static int subWord(int w) {
        return (AesEngine.sBox[w >>> 24] << 24) | (AesEngine.sBox[(w >>> 16) & 0xFF] << 16) | (AesEngine.sBox[(w >>> 8) & 0xFF] << 8) | AesEngine.sBox[w & 0xFF];
    }

    public static int xtime(int b) {
        b <<= 1;
        // Multiplies by x and reduces by 0x11B, so 0x80 gives 0x1B.
        return ((b & 0x100) != 0 ? b ^ 0x11B : b) & 0xFF;
    }

    public static int mul(int a, int b) {
        // Shift-and-add, so 0x57 times 0x13 gives 0xFE.
        int r = 0;
        while (b != 0) {
            if ((b & 1) != 0) {
                r ^= a;
            }
            a = xtime(a);
            b >>>= 1;
        }
        return r;
    }

    public static int[] shifts(int nb) {
        return nb == 8 ? new int[] { 0, 1, 3, 4 } : new int[] { 0, 1, 2, 3 };
    }

    public static void addRoundKey(byte[] block, int[] schedule, int round, int nb) {
        for (int c = 0; c < nb; c++) {
            int w = schedule[round * nb + c];
            for (int r = 0; r < 4; r++) {
                // Column c takes word round*nb+c, with its top byte going into row 0.
                block[4 * c + r] ^= (byte) (w >>> (24 - 8 * r));
            }
        }
    }

    // Row r moves left by shift[r] columns (right when inverse)
    public static void shiftRows(byte[] block, int nb, boolean inverse) {
        int[] shift = shifts(nb);
        // Reads come from the copy, so no shifted byte is read twice; forward row 1 of a 4-column
        // block moves column 1 into column 0.
        byte[] copy = (byte[]) block.clone();
        for (int r = 1; r < 4; r++) {
            for (int c = 0; c < nb; c++) {
                int from = inverse ? (c - shift[r] + nb) % nb : (c + shift[r]) % nb;
                block[4 * c + r] = copy[4 * from + r];
            }
        }
    }

    public static void mixColumns(byte[] block, int nb, boolean inverse) {
        // The inverse coefficients 14, 11, 13, 9 undo the forward 2, 3, 1, 1.
        int[] m = inverse ? new int[] { 14, 11, 13, 9 } : new int[] { 2, 3, 1, 1 };
        for (int c = 0; c < nb; c++) {
            int[] a = new int[4];
            for (int r = 0; r < 4; r++) {
                a[r] = block[4 * c + r] & 0xFF;
            }
            for (int r = 0; r < 4; r++) {
                block[4 * c + r] = (byte) (mul(a[r], m[0]) ^ mul(a[(r + 1) % 4], m[1]) ^ mul(a[(r + 2) % 4], m[2]) ^ mul(a[(r + 3) % 4], m[3]));
            }
        }
    }

    public static void forwardBlock(byte[] block, int[] schedule, int rounds, int blockBytes) {
        int nb = blockBytes / 4;
        addRoundKey(block, schedule, 0, nb);
        for (int round = 1; round <= rounds; round++) {
            for (int i = 0; i < blockBytes; i++) {
                block[i] = (byte) AesEngine.sBox[block[i] & 0xFF];
            }
            shiftRows(block, nb, false);
            // The last round skips MixColumns, which inverseBlock mirrors by skipping it in its
            // first round.
            if (round != rounds) {
                mixColumns(block, nb, false);
            }
            addRoundKey(block, schedule, round, nb);
        }
    }

    public static void inverseBlock(byte[] block, int[] schedule, int rounds, int blockBytes) {
        int nb = blockBytes / 4;
        for (int round = rounds; round >= 1; round--) {
            addRoundKey(block, schedule, round, nb);
            if (round != rounds) {
                mixColumns(block, nb, true);
            }
            shiftRows(block, nb, true);
            for (int i = 0; i < blockBytes; i++) {
                block[i] = (byte) AesEngine.inverseSBox[block[i] & 0xFF];
            }
        }
        // Round key 0 comes last because forwardBlock applied it first; XOR with the same key
        // undoes itself.
        addRoundKey(block, schedule, 0, nb);
    }
}
