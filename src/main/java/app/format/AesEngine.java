/*
 * Implements the AES block cipher with lookup tables built once, in the static initializer, from
 * GF(2^8) log and antilog tables. expandKey turns a 128-, 192- or 256-bit key into a forward
 * round-key array and a reversed decryption array, and returns the round count. encryptBlock and
 * decryptBlock take one of those arrays plus that count and transform a 16-byte block in place.
 * decryptBlock must get the decryption array, because its inner round keys already carry
 * InvMixColumns; that lets decryption reuse the encryption round shape.
 */
package app.format;

public class AesEngine extends Cipher128Spec {
    /**
     * AES substitution box, indexed by a byte value 0..255.
     */
    public static int[] sBox;
    /**
     * Each entry packs the MixColumns column for S-box output s, high byte to low: 2s, s, s, 3s.
     * Tables 1 to 3 are this word rotated right by 8, 16 and 24 bits, so a full round costs four
     * lookups and XORs per column.
     */
    public static int[] encTable0;
    public static int[] encTable1;
    public static int[] encTable2;
    public static int[] encTable3;
    /**
     * Filled alongside sBox, so inverseSBox[sBox[i]] == i for every i.
     */
    public static int[] inverseSBox;
    /**
     * Same packing for decryption: the inverse S-box output times 14, 9, 13 and 11, from high byte
     * to low.
     */
    public static int[] decTable0;
    public static int[] decTable1;
    public static int[] decTable2;
    public static int[] decTable3;
    /**
     * Key-schedule constants 1, 2, 4 … 0x80, 0x1b, 0x36, each placed in the top byte of a word.
     */
    public static int[] roundConstants;
    public static int[] decFinalTable0;
    public static int[] decFinalTable1;
    public static int[] decFinalTable2;
    public static int[] decFinalTable3;

    static {
        sBox = new int[256];
        encTable0 = new int[256];
        encTable1 = new int[256];
        encTable2 = new int[256];
        encTable3 = new int[256];
        inverseSBox = new int[256];
        decTable0 = new int[256];
        decTable1 = new int[256];
        decTable2 = new int[256];
        decTable3 = new int[256];
        roundConstants = new int[10];
        decFinalTable0 = new int[256];
        decFinalTable1 = new int[256];
        decFinalTable2 = new int[256];
        decFinalTable3 = new int[256];
        // Scratch GF(2^8) tables, used only while building the static tables and passed to
        // gfMultiply.
        int[] antiLog = new int[256];
        int[] log = new int[256];
        // Powers of the generator 3 in GF(2^8) and their logarithms
        int power = 1;
        // Multiplying by 3 is power ^ xtime(power). The generator has order 255, so i = 255
        // returns to 1 and overwrites log[1] with 255, which still works because lookups reduce
        // exponents modulo 255.
        for (int i = 0; i < 256; i++) {
            antiLog[i] = power;
            log[power] = i;
            power ^= xtime(power);
        }
        int rc = 1;
        for (int round = 0; round < 10; round++) {
            roundConstants[round] = rc << 24;
            rc = xtime(rc);
        }
        // Zero has no inverse, so its entry is fixed to the affine constant 99 (0x63).
        sBox[0] = 99;
        inverseSBox[99] = 0;
        for (int i = 1; i < 256; i++) {
            // Multiplicative inverse followed by the affine transformation
            int inv = antiLog[255 - log[i]];
            // s1, s2, s3 and the inline fourth term are the inverse rotated left by 1 to 4 bits.
            // Worked case i = 1: inv = antiLog[255 - 255] = 1, and 1^2^4^8^16^99 = 124 (0x7c).
            int s1 = ((inv << 1) | (inv >>> 7)) & 255;
            int s2 = ((s1 << 1) | (s1 >>> 7)) & 255;
            int s3 = ((s2 << 1) | (s2 >>> 7)) & 255;
            int result = ((((((inv ^ s1) ^ s2) ^ s3) ^ ((s3 << 1) | (s3 >>> 7))) & 255) ^ 99) & 255;
            sBox[i] = result;
            inverseSBox[result] = i;
        }
        for (int i = 0; i < 256; i++) {
            int s = sBox[i];
            int s2x = xtime(s);
            encTable0[i] = (s << 16) ^ (s ^ s2x ^ (s << 8)) ^ (s2x << 24);
            // Rotated copies let each column position use its own table instead of rotating at run
            // time.
            encTable1[i] = rotateRight8(encTable0[i]);
            encTable2[i] = rotateRight8(encTable1[i]);
            encTable3[i] = rotateRight8(encTable2[i]);
            int is = inverseSBox[i];
            decTable0[i] = gfMultiply(11, is, antiLog, log) ^ (gfMultiply(13, is, antiLog, log) << 8) ^ (gfMultiply(9, is, antiLog, log) << 16) ^ (gfMultiply(14, is, antiLog, log) << 24);
            decTable1[i] = rotateRight8(decTable0[i]);
            decTable2[i] = rotateRight8(decTable1[i]);
            decTable3[i] = rotateRight8(decTable2[i]);
        }
        // InvMixColumns tables indexed by raw bytes, used for the decryption key schedule
        for (int i = 0; i < 256; i++) {
            decFinalTable0[i] = decTable0[sBox[i]];
            decFinalTable1[i] = decTable1[sBox[i]];
            decFinalTable2[i] = decTable2[sBox[i]];
            decFinalTable3[i] = decTable3[sBox[i]];
        }
    }

    /**
     * Builds the round keys and returns the round count: 10, 12 or 14 for 16, 24 or 32 key bytes.
     * key must hold keyBytes bytes from keyOff. A receives the forward schedule and must hold 44,
     * 54 or 64 words, because the 192- and 256-bit loops write 2 and 4 words beyond the last round
     * key. B receives 4*(rounds+1) words for decryptBlock.
     */
    public static int expandKey(byte[] key, int keyOff, int keyBytes, int[] A, int[] B) {
        int round;
        int keyBits = keyBytes * 8;
        if (keyBits == 128) {
            round = 10;
        } else if (keyBits == 192) {
            round = 12;
        } else if (keyBits != 256) {
            round = 10;
        } else {
            round = 14;
        }
        // keyBits >>> 5 is the key length in 32-bit words (4, 6 or 8), loaded big-endian. The
        // masks drop Java's byte sign extension: byte -128 becomes 0x80000000 in the top position,
        // not 0xFFFFFF80 shifted.
        for (int i = 0; i < keyBits >>> 5; i++) {
            int r = i * 4 + keyOff;
            A[i] = ((key[r] << 24) & (-16777216)) | ((key[r + 1] << 16) & 16711680) | ((key[r + 2] << 8) & 65280) | (key[r + 3] & 255);
        }
        // Forward key schedule; pos ends at the first word of the last round key
        int pos = 0;
        if (keyBits == 128) {
            // 10 iterations of 4 words fill A[0..43], which is 11 round keys; pos ends at 40.
            for (int i = 0; i < 10; i++) {
                int next = pos + 4;
                int last = A[pos + 3];
                // RotWord and SubWord in one expression: byte 2 of last moves to the top and the
                // old top byte to the bottom, each through the S-box. The result is XORed with the
                // word one key length back and the round constant.
                A[next] = A[pos] ^ roundConstants[i] ^ (sBox[(last >>> 16) & 255] << 24) ^ (sBox[(last >>> 8) & 255] << 16) ^ (sBox[last & 255] << 8) ^ sBox[(last >>> 24) & 255];
                A[pos + 5] = A[pos + 1] ^ A[next];
                A[pos + 6] = A[pos + 5] ^ A[pos + 2];
                A[pos + 7] = A[pos + 3] ^ A[pos + 6];
                pos = next;
            }
        } else if (keyBits == 192) {
            // 8 iterations of 6 words reach A[53], while 13 round keys need only A[0..51]; pos
            // ends at 48.
            for (int i = 0; i < 8; i++) {
                int next = pos + 6;
                int last = A[pos + 5];
                A[next] = A[pos] ^ roundConstants[i] ^ (sBox[(last >>> 16) & 255] << 24) ^ (sBox[(last >>> 8) & 255] << 16) ^ (sBox[last & 255] << 8) ^ sBox[(last >>> 24) & 255];
                A[pos + 7] = A[pos + 1] ^ A[next];
                A[pos + 8] = A[pos + 7] ^ A[pos + 2];
                A[pos + 9] = A[pos + 8] ^ A[pos + 3];
                A[pos + 10] = A[pos + 9] ^ A[pos + 4];
                A[pos + 11] = A[pos + 5] ^ A[pos + 10];
                pos = next;
            }
        } else if (keyBits == 256) {
            // 7 iterations of 8 words reach A[63], while 15 round keys need only A[0..59]; pos
            // ends at 56.
            for (int i = 0; i < 7; i++) {
                int next = pos + 8;
                int last = A[pos + 7];
                A[next] = A[pos] ^ roundConstants[i] ^ (sBox[(last >>> 16) & 255] << 24) ^ (sBox[(last >>> 8) & 255] << 16) ^ (sBox[last & 255] << 8) ^ sBox[(last >>> 24) & 255];
                A[pos + 9] = A[pos + 1] ^ A[next];
                A[pos + 10] = A[pos + 9] ^ A[pos + 2];
                A[pos + 11] = A[pos + 10] ^ A[pos + 3];
                int w = A[pos + 11];
                // 256-bit keys also pass the middle word of each 8-word group through SubWord,
                // with no rotation or round constant.
                A[pos + 12] = A[pos + 4] ^ (sBox[(w >>> 24) & 255] << 24) ^ (sBox[(w >>> 16) & 255] << 16) ^ (sBox[(w >>> 8) & 255] << 8) ^ sBox[w & 255];
                A[pos + 13] = A[pos + 5] ^ A[pos + 12];
                A[pos + 14] = A[pos + 13] ^ A[pos + 6];
                A[pos + 15] = A[pos + 7] ^ A[pos + 14];
                pos = next;
            }
        }
        // Decryption schedule: round keys in reverse order, InvMixColumns applied to the inner ones
        B[0] = A[pos];
        B[1] = A[pos + 1];
        B[2] = A[pos + 2];
        B[3] = A[pos + 3];
        // Starting 4 past pos makes the first step back of 8 land on the round key just before the
        // last.
        int src = pos + 4;
        int dst = 4;
        // Each pass steps back 8 and reads 4 forward, so it moves one round key earlier. For 128
        // bits: A[36..39], then A[32..35], down to A[4..7]. Each word is passed through
        // InvMixColumns via the decFinal tables.
        for (int j = 1; j < round; j++) {
            src -= 8;
            for (int c = 0; c < 4; c++) {
                int w = A[src];
                B[dst] = decFinalTable0[(w >>> 24) & 255] ^ decFinalTable1[(w >>> 16) & 255] ^ decFinalTable2[(w >>> 8) & 255] ^ decFinalTable3[w & 255];
                src++;
                dst++;
            }
        }
        // After the loop src is always 8, because pos equals 4*round. Stepping back once more
        // reaches A[0], the original key, which is copied without InvMixColumns.
        src -= 8;
        B[dst] = A[src];
        B[dst + 1] = A[src + 1];
        B[dst + 2] = A[src + 2];
        B[dst + 3] = A[src + 3];
        return round;
    }

    /**
     * Encrypts bytes 0..15 of input in place. It uses the forward array from expandKey and its
     * round count, and reads 4*(rounds+1) key words. rounds - 1 full rounds run through the
     * tables; the last round uses the plain S-box because it has no MixColumns.
     */
    public static void encryptBlock(byte[] input, int[] workingKey, int rounds) {
        int[] state = new int[4];
        int[] nextState = new int[4];
        int k = 0;
        int pos = 0;
        for (int c = 0; c < 4; c++) {
            // Initial AddRoundKey with the block read big-endian, one word per column.
            state[c] = workingKey[k] ^ (((input[pos] << 24) & (-16777216)) | ((input[pos + 1] << 16) & 16711680) | ((input[pos + 2] << 8) & 65280) | (input[pos + 3] & 255));
            k++;
            pos += 4;
        }
        for (int r = 1; r < rounds; r++) {
            // Output column c takes rows from columns c, c+1, c+2, c+3 (mod 4), which is
            // ShiftRows; the table lookups apply SubBytes and MixColumns.
            nextState[0] = workingKey[k] ^ encTable0[(state[0] >>> 24) & 255] ^ encTable1[(state[1] >>> 16) & 255] ^ encTable2[(state[2] >>> 8) & 255] ^ encTable3[state[3] & 255];
            nextState[1] = workingKey[k + 1] ^ encTable0[(state[1] >>> 24) & 255] ^ encTable1[(state[2] >>> 16) & 255] ^ encTable2[(state[3] >>> 8) & 255] ^ encTable3[state[0] & 255];
            nextState[2] = workingKey[k + 2] ^ encTable0[(state[2] >>> 24) & 255] ^ encTable1[(state[3] >>> 16) & 255] ^ encTable2[(state[0] >>> 8) & 255] ^ encTable3[state[1] & 255];
            nextState[3] = workingKey[k + 3] ^ encTable0[(state[3] >>> 24) & 255] ^ encTable1[(state[0] >>> 16) & 255] ^ encTable2[(state[1] >>> 8) & 255] ^ encTable3[state[2] & 255];
            k += 4;
            // Swapping the two arrays avoids allocating each round; after the swap, state holds
            // the latest round.
            int[] temp = state;
            state = nextState;
            nextState = temp;
        }
        // The final round shifts and substitutes each byte into its own position, then adds the
        // last round key.
        nextState[0] = workingKey[k] ^ (sBox[(state[0] >>> 24) & 255] << 24) ^ (sBox[(state[1] >>> 16) & 255] << 16) ^ (sBox[(state[2] >>> 8) & 255] << 8) ^ sBox[state[3] & 255];
        nextState[1] = workingKey[k + 1] ^ (sBox[(state[1] >>> 24) & 255] << 24) ^ (sBox[(state[2] >>> 16) & 255] << 16) ^ (sBox[(state[3] >>> 8) & 255] << 8) ^ sBox[state[0] & 255];
        nextState[2] = workingKey[k + 2] ^ (sBox[(state[2] >>> 24) & 255] << 24) ^ (sBox[(state[3] >>> 16) & 255] << 16) ^ (sBox[(state[0] >>> 8) & 255] << 8) ^ sBox[state[1] & 255];
        nextState[3] = workingKey[k + 3] ^ (sBox[(state[3] >>> 24) & 255] << 24) ^ (sBox[(state[0] >>> 16) & 255] << 16) ^ (sBox[(state[1] >>> 8) & 255] << 8) ^ sBox[state[2] & 255];
        pos = 0;
        for (int c = 0; c < 4; c++) {
            // Writes the result back big-endian over the input bytes.
            input[pos] = (byte) (nextState[c] >>> 24);
            input[pos + 1] = (byte) (nextState[c] >>> 16);
            input[pos + 2] = (byte) (nextState[c] >>> 8);
            input[pos + 3] = (byte) nextState[c];
            pos += 4;
        }
    }

    /**
     * Decrypts bytes 0..15 of state in place with the B array from expandKey and the same round
     * count. It follows the encryption round shape using inverse tables, which is correct only
     * because the inner keys in B already had InvMixColumns applied.
     */
    public static void decryptBlock(byte[] state, int[] roundKey, int rounds) {
        int[] block = new int[4];
        int[] nextBlock = new int[4];
        int fromPos = 0;
        int toPos = 0;
        for (int i = 0; i < 4; i++) {
            block[i] = roundKey[toPos] ^ (((state[fromPos] << 24) & (-16777216)) | ((state[fromPos + 1] << 16) & 16711680) | ((state[fromPos + 2] << 8) & 65280) | (state[fromPos + 3] & 255));
            fromPos += 4;
            toPos++;
        }
        for (int round = 1; round < rounds; round++) {
            // Rows come from columns c, c+3, c+2, c+1 (mod 4); inverse ShiftRows moves rows right,
            // the opposite of encryption.
            nextBlock[0] = roundKey[toPos] ^ decTable0[(block[0] >>> 24) & 255] ^ decTable1[(block[3] >>> 16) & 255] ^ decTable2[(block[2] >>> 8) & 255] ^ decTable3[block[1] & 255];
            nextBlock[1] = roundKey[toPos + 1] ^ decTable0[(block[1] >>> 24) & 255] ^ decTable1[(block[0] >>> 16) & 255] ^ decTable2[(block[3] >>> 8) & 255] ^ decTable3[block[2] & 255];
            nextBlock[2] = roundKey[toPos + 2] ^ decTable0[(block[2] >>> 24) & 255] ^ decTable1[(block[1] >>> 16) & 255] ^ decTable2[(block[0] >>> 8) & 255] ^ decTable3[block[3] & 255];
            nextBlock[3] = roundKey[toPos + 3] ^ decTable0[(block[3] >>> 24) & 255] ^ decTable1[(block[2] >>> 16) & 255] ^ decTable2[(block[1] >>> 8) & 255] ^ decTable3[block[0] & 255];
            toPos += 4;
            int[] temp = block;
            block = nextBlock;
            nextBlock = temp;
        }
        // The last round applies only inverse ShiftRows, inverse SubBytes and the first original
        // key, with no InvMixColumns.
        nextBlock[0] = roundKey[toPos] ^ (inverseSBox[(block[0] >>> 24) & 255] << 24) ^ (inverseSBox[(block[3] >>> 16) & 255] << 16) ^ (inverseSBox[(block[2] >>> 8) & 255] << 8) ^ inverseSBox[block[1] & 255];
        nextBlock[1] = roundKey[toPos + 1] ^ (inverseSBox[(block[1] >>> 24) & 255] << 24) ^ (inverseSBox[(block[0] >>> 16) & 255] << 16) ^ (inverseSBox[(block[3] >>> 8) & 255] << 8) ^ inverseSBox[block[2] & 255];
        nextBlock[2] = roundKey[toPos + 2] ^ (inverseSBox[(block[2] >>> 24) & 255] << 24) ^ (inverseSBox[(block[1] >>> 16) & 255] << 16) ^ (inverseSBox[(block[0] >>> 8) & 255] << 8) ^ inverseSBox[block[3] & 255];
        nextBlock[3] = roundKey[toPos + 3] ^ (inverseSBox[(block[3] >>> 24) & 255] << 24) ^ (inverseSBox[(block[2] >>> 16) & 255] << 16) ^ (inverseSBox[(block[1] >>> 8) & 255] << 8) ^ inverseSBox[block[0] & 255];
        fromPos = 0;
        for (int i = 0; i < 4; i++) {
            state[fromPos] = (byte) (nextBlock[i] >>> 24);
            state[fromPos + 1] = (byte) (nextBlock[i] >>> 16);
            state[fromPos + 2] = (byte) (nextBlock[i] >>> 8);
            state[fromPos + 3] = (byte) nextBlock[i];
            fromPos += 4;
        }
    }

    /**
     * Doubles a byte in GF(2^8) and reduces with 27 (0x1b) when bit 7 overflows. Example: 0x57
     * gives 0xae; 0xae gives 0x15c ^ 0x1b masked to 0x47.
     */
    public static int xtime(int value) {
        return (((value & 128) != 0 ? 27 : 0) ^ (value << 1)) & 255;
    }

    /**
     * Moves the low byte to the top: 0x11223344 becomes 0x44112233.
     */
    public static int rotateRight8(int value) {
        return (value << 24) | (value >>> 8);
    }

    /**
     * Zero has no logarithm, so it is handled first. Otherwise the logs are added modulo 255.
     * Example: a = 1 has log 255, so the sum reduces to log[b] and the result is b.
     */
    public static int gfMultiply(int a, int b, int[] antiLog, int[] log) {
        if (a == 0 || b == 0) {
            return 0;
        }
        return antiLog[(log[a] + log[b]) % 255];
    }
}
