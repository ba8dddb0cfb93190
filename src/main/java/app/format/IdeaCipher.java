/*
 * Encrypts 64-bit blocks with IDEA in three static steps. expandKey turns a 16-byte key into 52
 * subkeys, and cryptBlock transforms one 8-byte block in place with them. mul is the modulo 65537
 * multiplication used by both the rounds and the output transform.
 */
package app.format;

/**
 * IDEA (Lai and Massey): 52 16-bit encryption subkeys from a 128-bit key, eight rounds and an
 * output transform over 64-bit blocks.
 */
public class IdeaCipher {

    /**
     * Expects at least 16 key bytes and room for 52 subkeys; the key is read as eight big-endian
     * 16-bit words.
     */
    public static void expandKey(byte[] key, short[] subkeys) {
        int[] k = new int[8];
        for (int i = 0; i < 8; i++) {
            k[i] = ((key[2 * i] & 0xFF) << 8) | (key[2 * i + 1] & 0xFF);
        }
        for (int i = 0; i < 52; i++) {
            // Subkey i takes 16 bits starting at bit 25 * (i / 8) + 16 * (i % 8) of the key
            int bit = (25 * (i / 8) + 16 * (i % 8)) % 128;
            int word = bit / 16;
            int shift = bit % 16;
            // Joins the low bits of one word with the high bits of the next. E.g. for i = 8, bit
            // 25 gives word 1 and shift 9: the low 7 bits of k[1] followed by the top 9 bits of
            // k[2]. With shift 0 the second term is 0.
            int value = (k[word] << shift) | (k[(word + 1) % 8] >>> (16 - shift));
            subkeys[i] = (short) value;
        }
    }

    // Multiplication modulo 2^16 + 1, where 0 stands for 2^16
    public static int mul(int a, int b) {
        a &= 0xFFFF;
        b &= 0xFFFF;
        // A zero operand stands for 65536, which is -1 mod 65537, so the product is 65537 - b; two
        // zeros give 1.
        if (a == 0) {
            return (0x10001 - b) & 0xFFFF;
        }
        if (b == 0) {
            return (0x10001 - a) & 0xFFFF;
        }
        // The product is computed as a long because it can exceed the int range; a result of 65536
        // masks to 0, e.g. 2 * 32768.
        return (int) ((long) a * b % 0x10001) & 0xFFFF;
    }

    public static void cryptBlock(byte[] block, short[] subkeys) {
        int x1 = ((block[0] & 0xFF) << 8) | (block[1] & 0xFF);
        int x2 = ((block[2] & 0xFF) << 8) | (block[3] & 0xFF);
        int x3 = ((block[4] & 0xFF) << 8) | (block[5] & 0xFF);
        int x4 = ((block[6] & 0xFF) << 8) | (block[7] & 0xFF);
        int k = 0;
        for (int round = 0; round < 8; round++) {
            // Subkeys are shorts and sign-extend here; mul masks them and the additions are masked
            // with 0xFFFF.
            x1 = mul(x1, subkeys[k++]);
            x2 = (x2 + subkeys[k++]) & 0xFFFF;
            x3 = (x3 + subkeys[k++]) & 0xFFFF;
            x4 = mul(x4, subkeys[k++]);
            int t2 = mul(x1 ^ x3, subkeys[k++]);
            int t1 = mul((t2 + (x2 ^ x4)) & 0xFFFF, subkeys[k++]);
            t2 = (t1 + t2) & 0xFFFF;
            x1 ^= t1;
            x4 ^= t2;
            t2 ^= x2;
            x2 = x3 ^ t1;
            x3 = t2;
        }
        // The 48 round subkeys are used up, so the output transform uses 48 to 51; x3 and x2 trade
        // places to undo the last round's swap.
        int y1 = mul(x1, subkeys[k++]);
        int y2 = (x3 + subkeys[k++]) & 0xFFFF;
        int y3 = (x2 + subkeys[k++]) & 0xFFFF;
        int y4 = mul(x4, subkeys[k]);
        block[0] = (byte) (y1 >>> 8);
        block[1] = (byte) y1;
        block[2] = (byte) (y2 >>> 8);
        block[3] = (byte) y2;
        block[4] = (byte) (y3 >>> 8);
        block[5] = (byte) y3;
        block[6] = (byte) (y4 >>> 8);
        block[7] = (byte) y4;
    }
}
