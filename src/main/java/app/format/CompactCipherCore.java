/*
 * Implements Twofish with precomputed tables. expandKey turns a key of up to 32 bytes into 40
 * subkeys and a 1024-word table, which the caller owns and passes to encryptBlock and decryptBlock
 * for each 16-byte block. The table holds, for each byte position, the key-dependent S-box already
 * pushed through one MDS column, so the round function g is four lookups. Q0 and Q1 are built once
 * at class load from the nibble permutations, and they must exist before expandKey runs.
 */
package app.format;

/**
 * Twofish (Schneier et al., 1998): 40 round subkeys and four key-dependent S-boxes already
 * multiplied through the MDS matrix (4 x 256 words), over 128-bit little-endian blocks.
 */
public class CompactCipherCore {

    // The 4-bit permutations t0..t3 that build q0 and q1
    public static final byte[][] Q0_T = {
        { 0x8, 0x1, 0x7, 0xD, 0x6, 0xF, 0x3, 0x2, 0x0, 0xB, 0x5, 0x9, 0xE, 0xC, 0xA, 0x4 },
        { 0xE, 0xC, 0xB, 0x8, 0x1, 0x2, 0x3, 0x5, 0xF, 0x4, 0xA, 0x6, 0x7, 0x0, 0x9, 0xD },
        { 0xB, 0xA, 0x5, 0xE, 0x6, 0xD, 0x9, 0x0, 0xC, 0x8, 0xF, 0x3, 0x2, 0x4, 0x7, 0x1 },
        { 0xD, 0x7, 0xF, 0x4, 0x1, 0x2, 0x6, 0xE, 0x9, 0xB, 0x3, 0x0, 0x8, 0x5, 0xC, 0xA } };
    public static final byte[][] Q1_T = {
        { 0x2, 0x8, 0xB, 0xD, 0xF, 0x7, 0x6, 0xE, 0x3, 0x1, 0x9, 0x4, 0x0, 0xA, 0xC, 0x5 },
        { 0x1, 0xE, 0x2, 0xB, 0x4, 0xC, 0x3, 0x7, 0x6, 0xD, 0xA, 0x5, 0xF, 0x9, 0x0, 0x8 },
        { 0x4, 0xC, 0x7, 0x5, 0x1, 0x6, 0x9, 0xA, 0x0, 0xE, 0xD, 0x8, 0x2, 0xB, 0x3, 0xF },
        { 0xB, 0x9, 0x5, 0x1, 0xC, 0x3, 0xD, 0xE, 0x6, 0x4, 0x7, 0xF, 0x2, 0x0, 0x8, 0xA } };

    public static final int[] MDS = {
        0x01, 0xEF, 0x5B, 0x5B,
        0x5B, 0xEF, 0xEF, 0x01,
        0xEF, 0x5B, 0x01, 0xEF,
        0xEF, 0x01, 0xEF, 0x5B };

    public static final int[] RS = {
        0x01, 0xA4, 0x55, 0x87, 0x5A, 0x58, 0xDB, 0x9E,
        0xA4, 0x56, 0x82, 0xF3, 0x1E, 0xC6, 0x68, 0xE5,
        0x02, 0xA1, 0xFC, 0xC1, 0x47, 0xAE, 0x3D, 0x19,
        0xA4, 0x55, 0x87, 0x5A, 0x58, 0xDB, 0x9E, 0x03 };

    public static final int[] Q0 = buildQ(Q0_T);
    public static final int[] Q1 = buildQ(Q1_T);

    /**
     * Splits x into a high nibble a and a low nibble b. Two mixing steps follow, each XORing,
     * rotating b right by one, and looking through two of the four permutations. The final pair is
     * recombined with b as the high nibble.
     */
    public static int[] buildQ(byte[][] t) {
        int[] q = new int[256];
        for (int x = 0; x < 256; x++) {
            int a = x >>> 4;
            int b = x & 15;
            for (int step = 0; step < 2; step++) {
                int a1 = a ^ b;
                int b1 = (a ^ (((b >>> 1) | (b << 3)) & 15) ^ (8 * a)) & 15;
                a = t[2 * step][a1];
                b = t[2 * step + 1][b1];
            }
            q[x] = (b << 4) | a;
        }
        return q;
    }

    // Multiplication in GF(2^8) modulo the given polynomial
    public static int gfMul(int a, int b, int poly) {
        int r = 0;
        while (b != 0) {
            if ((b & 1) != 0) {
                r ^= a;
            }
            a <<= 1;
            if ((a & 0x100) != 0) {
                a ^= poly;
            }
            b >>>= 1;
        }
        return r;
    }

    // Byte j of the S-box chain for input x, with the key words l (k words, little-endian bytes)
    public static int sbox(int j, int x, int[] l, int k) {
        // Longer keys add stages in front: k = 4 starts with l[3], and k of 3 or more adds l[2].
        // Every key then applies l[1], l[0] and a final permutation, and which q each stage uses
        // depends on the byte position j.
        int y = x;
        if (k == 4) {
            y = (j == 0 || j == 3 ? Q1[y] : Q0[y]) ^ ((l[3] >>> (8 * j)) & 0xFF);
        }
        if (k >= 3) {
            y = (j == 0 || j == 1 ? Q1[y] : Q0[y]) ^ ((l[2] >>> (8 * j)) & 0xFF);
        }
        int[] first = j == 0 || j == 2 ? Q0 : Q1;
        int[] second = j == 0 || j == 1 ? Q0 : Q1;
        int[] third = j == 0 || j == 2 ? Q1 : Q0;
        y = first[y] ^ ((l[1] >>> (8 * j)) & 0xFF);
        y = second[y] ^ ((l[0] >>> (8 * j)) & 0xFF);
        return third[y];
    }

    public static int mdsColumn(int j, int v) {
        int r = 0;
        for (int i = 0; i < 4; i++) {
            // Multiplies the byte v by column j of the MDS matrix, and places result byte i at bit
            // 8*i of the word.
            r |= gfMul(MDS[4 * i + j], v, 0x169) << (8 * i);
        }
        return r;
    }

    /**
     * Because the MDS product is XOR-linear, h is the XOR of each input byte's S-box output times
     * its own column.
     */
    public static int h(int x, int[] l, int k) {
        int r = 0;
        for (int j = 0; j < 4; j++) {
            r ^= mdsColumn(j, sbox(j, (x >>> (8 * j)) & 0xFF, l, k));
        }
        return r;
    }

    public static void expandKey(byte[] key, int[] subkeys, int[] tables) {
        // k counts 64-bit key words: keys of up to 16 bytes use 2, up to 24 use 3, and up to 32
        // use 4. The key is zero-padded into m, so a 20-byte key gives k = 3 with four zero bytes,
        // and a key over 32 bytes makes the copy throw.
        int k = key.length <= 16 ? 2 : key.length <= 24 ? 3 : 4;
        byte[] m = new byte[8 * k];
        System.arraycopy(key, 0, m, 0, key.length);
        int[] even = new int[k];
        int[] odd = new int[k];
        int[] s = new int[k];
        for (int i = 0; i < k; i++) {
            // The even and odd 32-bit words of the key feed the subkey h calls.
            even[i] = readInt(m, 8 * i);
            odd[i] = readInt(m, 8 * i + 4);
            int word = 0;
            for (int row = 0; row < 4; row++) {
                int v = 0;
                for (int c = 0; c < 8; c++) {
                    // Each row of the RS matrix times one 8-byte key block gives one byte of an
                    // S-box key word. The words are stored in reverse block order, so the last
                    // block's word is s[0].
                    v ^= gfMul(RS[8 * row + c], m[8 * i + c] & 0xFF, 0x14D);
                }
                word |= v << (8 * row);
            }
            s[k - 1 - i] = word;
        }
        for (int i = 0; i < 20; i++) {
            // Repeating 2i in all four bytes via 0x01010101 is the h input for subkey pair i. The
            // pair is mixed as a + b and (a + 2b) rotated left by 9, filling 40 words in 20 steps.
            int a = h(2 * i * 0x01010101, even, k);
            int b = Integer.rotateLeft(h((2 * i + 1) * 0x01010101, odd, k), 8);
            subkeys[2 * i] = a + b;
            subkeys[2 * i + 1] = Integer.rotateLeft(a + 2 * b, 9);
        }
        for (int j = 0; j < 4; j++) {
            for (int x = 0; x < 256; x++) {
                // subkeys must hold at least 40 words and tables at least 1024, with 256 entries
                // for each byte position.
                tables[256 * j + x] = mdsColumn(j, sbox(j, x, s, k));
            }
        }
    }

    public static int g(int x, int[] tables) {
        // Each lookup covers one byte of x. The >>> 24 needs no mask because the unsigned shift
        // leaves only 8 bits.
        return tables[x & 0xFF] ^ tables[256 + ((x >>> 8) & 0xFF)] ^ tables[512 + ((x >>> 16) & 0xFF)] ^ tables[768 + (x >>> 24)];
    }

    public static void encryptBlock(byte[] block, int[] subkeys, int[] tables) {
        // Words 0 to 3 are input whitening, 4 to 7 are output whitening, and 8 to 39 are round
        // subkeys.
        int x0 = readInt(block, 0) ^ subkeys[0];
        int x1 = readInt(block, 4) ^ subkeys[1];
        int x2 = readInt(block, 8) ^ subkeys[2];
        int x3 = readInt(block, 12) ^ subkeys[3];
        // Each pass runs two rounds, one for each half, so r steps by 2 and pass r uses subkeys
        // 8+2r to 11+2r. Across 8 passes this covers words 8 to 39.
        for (int r = 0; r < 16; r += 2) {
            int t0 = g(x0, tables);
            int t1 = g(Integer.rotateLeft(x1, 8), tables);
            x2 = Integer.rotateRight(x2 ^ (t0 + t1 + subkeys[8 + 2 * r]), 1);
            x3 = Integer.rotateLeft(x3, 1) ^ (t0 + 2 * t1 + subkeys[9 + 2 * r]);
            t0 = g(x2, tables);
            t1 = g(Integer.rotateLeft(x3, 8), tables);
            x0 = Integer.rotateRight(x0 ^ (t0 + t1 + subkeys[10 + 2 * r]), 1);
            x1 = Integer.rotateLeft(x1, 1) ^ (t0 + 2 * t1 + subkeys[11 + 2 * r]);
        }
        // Writing x2 and x3 first undoes the half swap of the last round before output whitening.
        writeInt(x2 ^ subkeys[4], block, 0);
        writeInt(x3 ^ subkeys[5], block, 4);
        writeInt(x0 ^ subkeys[6], block, 8);
        writeInt(x1 ^ subkeys[7], block, 12);
    }

    public static void decryptBlock(byte[] block, int[] subkeys, int[] tables) {
        // Mirrors the output order of encryptBlock, removing the output whitening and restoring
        // the halves to the places they held after the last round.
        int x2 = readInt(block, 0) ^ subkeys[4];
        int x3 = readInt(block, 4) ^ subkeys[5];
        int x0 = readInt(block, 8) ^ subkeys[6];
        int x1 = readInt(block, 12) ^ subkeys[7];
        // Runs the passes backward from 14 to 0, applying each round's inverse. A right rotation
        // is undone by rotating left and a left rotation by rotating right, and each pass's second
        // round is undone first.
        for (int r = 14; r >= 0; r -= 2) {
            int t0 = g(x2, tables);
            int t1 = g(Integer.rotateLeft(x3, 8), tables);
            x1 = Integer.rotateRight(x1 ^ (t0 + 2 * t1 + subkeys[11 + 2 * r]), 1);
            x0 = Integer.rotateLeft(x0, 1) ^ (t0 + t1 + subkeys[10 + 2 * r]);
            t0 = g(x0, tables);
            t1 = g(Integer.rotateLeft(x1, 8), tables);
            x3 = Integer.rotateRight(x3 ^ (t0 + 2 * t1 + subkeys[9 + 2 * r]), 1);
            x2 = Integer.rotateLeft(x2, 1) ^ (t0 + t1 + subkeys[8 + 2 * r]);
        }
        writeInt(x0 ^ subkeys[0], block, 0);
        writeInt(x1 ^ subkeys[1], block, 4);
        writeInt(x2 ^ subkeys[2], block, 8);
        writeInt(x3 ^ subkeys[3], block, 12);
    }

    public static int readInt(byte[] b, int off) {
        // Twofish reads words little-endian, the reverse of the big-endian words in CipherOps; for
        // example, bytes 01 02 03 04 read as 0x04030201.
        return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8) | ((b[off + 2] & 0xFF) << 16) | ((b[off + 3] & 0xFF) << 24);
    }

    public static void writeInt(int v, byte[] b, int off) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >>> 8);
        b[off + 2] = (byte) (v >>> 16);
        b[off + 3] = (byte) (v >>> 24);
    }
}
