/*
 * Implements the MD5 hash. update collects input in a 64-byte buffer and uses transform to
 * compress each full block into four state words, while count keeps the message length in bits as
 * a low word and a high word. finish pads the message, appends the length taken before padding,
 * and returns the state as 16 little-endian bytes. update and finish both throw CryptoException
 * 702 unless Environment2.featureW is set, and reset restores the starting state so the object can
 * be reused.
 */
package app.format;

import support.math.ops.basic.ConfigLoader;
import app.format2.AddressUtils;

public class MD5Digest extends app.format.TransformBase {
    /**
     * The four chaining words a, b, c and d, updated after every 64-byte block.
     */
    public int[] state;
    /**
     * Bit count of all input: count[0] holds the low 32 bits, and count[1] holds the carries and
     * the high bits.
     */
    public int[] count;
    /**
     * Holds the current partial block; only the first (count[0] >>> 3) mod 64 bytes are
     * meaningful.
     */
    public byte[] buffer;

    public MD5Digest() {
        state = new int[4];
        count = new int[2];
        buffer = new byte[64];
        tag = 128;
        reset();
    }

    @Override
    public Object clone() {
        // The copy gets its own arrays, filled element by element, so hashing more into one does
        // not change the other.
        app.format.MD5Digest copy = new app.format.MD5Digest();
        int i = 0;

        while (i < state.length) {
            copy.state[i] = state[i];
            i++;
        }

        i = 0;

        while (i < count.length) {
            copy.count[i] = count[i];
            i++;
        }

        i = 0;

        while (i < buffer.length) {
            copy.buffer[i] = buffer[i];
            i++;
        }

        return copy;
    }

    @Override
    public byte[] finish() {
        if (!app.format.Environment2.featureW) {
            throw new CryptoException(702, AddressUtils.decodeString("", 18, 18, 51));
        }

        // The length bytes are taken before padding, because the padding update below advances
        // count.
        byte[] countBytes = this.wordsToBytes(count);
        int index = count[0] >>> 3 & 0x3F;
        // Padding brings the byte count to 56 mod 64 and leaves 8 bytes for the length. For
        // example, 3 bytes hashed gives index 3 and padLength 53, and 3 + 53 + 8 = 64 is one
        // block. At index 60, 120 - 60 = 60 pad bytes push the length into a second block.
        int padLength = index < 56 ? 56 - index : 120 - index;
        byte[] padding = new byte[padLength];
        // -128 is 0x80, a single 1 bit followed by zeros.
        padding[0] = (byte) -128;

        for (int i = 1; i < padLength; i++) {
            padding[i] = 0;
        }

        this.update(padding, 0, padLength);
        this.update(countBytes, 0, countBytes.length);
        // The last update completes a block, so the state now holds the final digest.
        result = wordsToBytes(state);
        return result;
    }

    @Override
    public void reset() {
        // The four words are the standard MD5 starting values.
        count[1] = count[0] = 0;
        state[0] = 1732584193;
        state[1] = -271733879;
        state[2] = -1732584194;
        state[3] = 271733878;

        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0;
        }
    }

    @Override
    public void update(byte[] input, int offset, int length) {
        if (!app.format.Environment2.featureW) {
            throw new CryptoException(702, AddressUtils.decodeString("", 0, 18, 123));
        }

        // index is the number of bytes already waiting in buffer, taken before count grows.
        int index = count[0] >>> 3 & 0x3F;
        count[0] += length << 3;

        // If the unsigned low word has ended up smaller than the bits just added, it wrapped past
        // 2^32, so one is carried into the high word.
        if ((count[0] & 4294967295L) < length << 3) {
            count[1]++;
        }

        // length >>> 29 adds the bits of length * 8 that do not fit in 32 bits.
        count[1] += length >>> 29;
        int partLen = 64 - index;
        int i = 0;

        // Example: with 60 bytes waiting and length 10, partLen is 4. Those 4 bytes complete the
        // buffer, which is compressed. The loop is skipped because 4 + 63 >= 10, and the last 6
        // bytes go to buffer[0..5].
        if (length >= partLen) {
            System.arraycopy(input, offset, buffer, index, partLen);
            this.transform(buffer);

            byte[] chunk;
            // Whole 64-byte blocks are compressed straight from the input through a scratch copy.
            for (chunk = new byte[64], i = partLen; i + 63 < length; i += 64) {
                System.arraycopy(input, i + offset, chunk, 0, 64);
                this.transform(chunk);
            }

            // After a compression, the leftover bytes start at buffer[0]; when length is below
            // partLen, nothing is compressed and the bytes are appended at index instead.
            index = 0;
        }

        // keep the remaining bytes for the next block
        System.arraycopy(input, i + offset, buffer, index, length - i);
    }

    // MD5 compression of one 64-byte block into the state
    public final void transform(byte[] block) {
        int a = this.state[0];
        int b = this.state[1];
        int c = this.state[2];
        int d = this.state[3];
        int block_length = block.length / 4;

        int[] x = new int[block_length];
        int i = 0;

        for (int j = 0; i < block_length; i++) {
            // Bytes are read little-endian into words, so the first byte supplies the low 8 bits;
            // a 64-byte block yields 16 words.
            x[i] = block[j++] & 255 | block[j++] << 8 & '\uff00' | block[j++] << 16 & 16711680 | block[j++] << 24 & -16777216;
        }

        // Round 1 mixes with (b & c) | (~b & d) and rotates by 7, 12, 17 and 22; each result of
        // ConfigLoader.step is rotated left and the next word is added.
        a = ConfigLoader.step(b & c | ~b & d, x[0], -680876936, a);
        a = (a << 7 | a >>> 25) + b;
        d = ConfigLoader.step(a & b | ~a & c, x[1], -389564586, d);
        d = (d << 12 | d >>> 20) + a;
        c = ConfigLoader.step(d & a | ~d & b, x[2], 606105819, c);
        c = (c << 17 | c >>> 15) + d;
        b = ConfigLoader.step(c & d | ~c & a, x[3], -1044525330, b);
        b = (b << 22 | b >>> 10) + c;
        a = ConfigLoader.step(b & c | ~b & d, x[4], -176418897, a);
        a = (a << 7 | a >>> 25) + b;
        d = ConfigLoader.step(a & b | ~a & c, x[5], 1200080426, d);
        d = (d << 12 | d >>> 20) + a;
        c = ConfigLoader.step(d & a | ~d & b, x[6], -1473231341, c);
        c = (c << 17 | c >>> 15) + d;
        b = ConfigLoader.step(c & d | ~c & a, x[7], -45705983, b);
        b = (b << 22 | b >>> 10) + c;
        a = ConfigLoader.step(b & c | ~b & d, x[8], 1770035416, a);
        a = (a << 7 | a >>> 25) + b;
        d = ConfigLoader.step(a & b | ~a & c, x[9], -1958414417, d);
        d = (d << 12 | d >>> 20) + a;
        c = ConfigLoader.step(d & a | ~d & b, x[10], -42063, c);
        c = (c << 17 | c >>> 15) + d;
        b = ConfigLoader.step(c & d | ~c & a, x[11], -1990404162, b);
        b = (b << 22 | b >>> 10) + c;
        a = ConfigLoader.step(b & c | ~b & d, x[12], 1804603682, a);
        a = (a << 7 | a >>> 25) + b;
        d = ConfigLoader.step(a & b | ~a & c, x[13], -40341101, d);
        d = (d << 12 | d >>> 20) + a;
        c = ConfigLoader.step(d & a | ~d & b, x[14], -1502002290, c);
        c = (c << 17 | c >>> 15) + d;
        b = ConfigLoader.step(c & d | ~c & a, x[15], 1236535329, b);
        b = (b << 22 | b >>> 10) + c;
        // Round 2 uses d as the selecting mask, rotates by 5, 9, 14 and 20, and reads x in steps
        // of 5 starting at x[1].
        a = ConfigLoader.step(b & d | c & ~d, x[1], -165796510, a);
        a = (a << 5 | a >>> 27) + b;
        d = ConfigLoader.step(a & c | b & ~c, x[6], -1069501632, d);
        d = (d << 9 | d >>> 23) + a;
        c = ConfigLoader.step(d & b | a & ~b, x[11], 643717713, c);
        c = (c << 14 | c >>> 18) + d;
        b = ConfigLoader.step(c & a | d & ~a, x[0], -373897302, b);
        b = (b << 20 | b >>> 12) + c;
        a = ConfigLoader.step(b & d | c & ~d, x[5], -701558691, a);
        a = (a << 5 | a >>> 27) + b;
        d = ConfigLoader.step(a & c | b & ~c, x[10], 38016083, d);
        d = (d << 9 | d >>> 23) + a;
        c = ConfigLoader.step(d & b | a & ~b, x[15], -660478335, c);
        c = (c << 14 | c >>> 18) + d;
        b = ConfigLoader.step(c & a | d & ~a, x[4], -405537848, b);
        b = (b << 20 | b >>> 12) + c;
        a = ConfigLoader.step(b & d | c & ~d, x[9], 568446438, a);
        a = (a << 5 | a >>> 27) + b;
        d = ConfigLoader.step(a & c | b & ~c, x[14], -1019803690, d);
        d = (d << 9 | d >>> 23) + a;
        c = ConfigLoader.step(d & b | a & ~b, x[3], -187363961, c);
        c = (c << 14 | c >>> 18) + d;
        b = ConfigLoader.step(c & a | d & ~a, x[8], 1163531501, b);
        b = (b << 20 | b >>> 12) + c;
        a = ConfigLoader.step(b & d | c & ~d, x[13], -1444681467, a);
        a = (a << 5 | a >>> 27) + b;
        d = ConfigLoader.step(a & c | b & ~c, x[2], -51403784, d);
        d = (d << 9 | d >>> 23) + a;
        c = ConfigLoader.step(d & b | a & ~b, x[7], 1735328473, c);
        c = (c << 14 | c >>> 18) + d;
        b = ConfigLoader.step(c & a | d & ~a, x[12], -1926607734, b);
        b = (b << 20 | b >>> 12) + c;
        // Round 3 XORs all three words, rotates by 4, 11, 16 and 23, and reads x in steps of 3
        // starting at x[5].
        a = ConfigLoader.step(b ^ c ^ d, x[5], -378558, a);
        a = (a << 4 | a >>> 28) + b;
        d = ConfigLoader.step(a ^ b ^ c, x[8], -2022574463, d);
        d = (d << 11 | d >>> 21) + a;
        c = ConfigLoader.step(d ^ a ^ b, x[11], 1839030562, c);
        c = (c << 16 | c >>> 16) + d;
        b = ConfigLoader.step(c ^ d ^ a, x[14], -35309556, b);
        b = (b << 23 | b >>> 9) + c;
        a = ConfigLoader.step(b ^ c ^ d, x[1], -1530992060, a);
        a = (a << 4 | a >>> 28) + b;
        d = ConfigLoader.step(a ^ b ^ c, x[4], 1272893353, d);
        d = (d << 11 | d >>> 21) + a;
        c = ConfigLoader.step(d ^ a ^ b, x[7], -155497632, c);
        c = (c << 16 | c >>> 16) + d;
        b = ConfigLoader.step(c ^ d ^ a, x[10], -1094730640, b);
        b = (b << 23 | b >>> 9) + c;
        a = ConfigLoader.step(b ^ c ^ d, x[13], 681279174, a);
        a = (a << 4 | a >>> 28) + b;
        d = ConfigLoader.step(a ^ b ^ c, x[0], -358537222, d);
        d = (d << 11 | d >>> 21) + a;
        c = ConfigLoader.step(d ^ a ^ b, x[3], -722521979, c);
        c = (c << 16 | c >>> 16) + d;
        b = ConfigLoader.step(c ^ d ^ a, x[6], 76029189, b);
        b = (b << 23 | b >>> 9) + c;
        a = ConfigLoader.step(b ^ c ^ d, x[9], -640364487, a);
        a = (a << 4 | a >>> 28) + b;
        d = ConfigLoader.step(a ^ b ^ c, x[12], -421815835, d);
        d = (d << 11 | d >>> 21) + a;
        c = ConfigLoader.step(d ^ a ^ b, x[15], 530742520, c);
        c = (c << 16 | c >>> 16) + d;
        b = ConfigLoader.step(c ^ d ^ a, x[2], -995338651, b);
        b = (b << 23 | b >>> 9) + c;
        // Round 4 mixes as (~d | b) ^ c, rotates by 6, 10, 15 and 21, and reads x in steps of 7
        // starting at x[0].
        a = ConfigLoader.step((~d | b) ^ c, x[0], -198630844, a);
        a = (a << 6 | a >>> 26) + b;
        d = ConfigLoader.step((~c | a) ^ b, x[7], 1126891415, d);
        d = (d << 10 | d >>> 22) + a;
        c = ConfigLoader.step((~b | d) ^ a, x[14], -1416354905, c);
        c = (c << 15 | c >>> 17) + d;
        b = ConfigLoader.step((~a | c) ^ d, x[5], -57434055, b);
        b = (b << 21 | b >>> 11) + c;
        a = ConfigLoader.step((~d | b) ^ c, x[12], 1700485571, a);
        a = (a << 6 | a >>> 26) + b;
        d = ConfigLoader.step((~c | a) ^ b, x[3], -1894986606, d);
        d = (d << 10 | d >>> 22) + a;
        c = ConfigLoader.step((~b | d) ^ a, x[10], -1051523, c);
        c = (c << 15 | c >>> 17) + d;
        b = ConfigLoader.step((~a | c) ^ d, x[1], -2054922799, b);
        b = (b << 21 | b >>> 11) + c;
        a = ConfigLoader.step((~d | b) ^ c, x[8], 1873313359, a);
        a = (a << 6 | a >>> 26) + b;
        d = ConfigLoader.step((~c | a) ^ b, x[15], -30611744, d);
        d = (d << 10 | d >>> 22) + a;
        c = ConfigLoader.step((~b | d) ^ a, x[6], -1560198380, c);
        c = (c << 15 | c >>> 17) + d;
        b = ConfigLoader.step((~a | c) ^ d, x[13], 1309151649, b);
        b = (b << 21 | b >>> 11) + c;
        a = ConfigLoader.step((~d | b) ^ c, x[4], -145523070, a);
        a = (a << 6 | a >>> 26) + b;
        d = ConfigLoader.step((~c | a) ^ b, x[11], -1120210379, d);
        d = (d << 10 | d >>> 22) + a;
        c = ConfigLoader.step((~b | d) ^ a, x[2], 718787259, c);
        c = (c << 15 | c >>> 17) + d;
        b = ConfigLoader.step((~a | c) ^ d, x[9], -343485551, b);
        b = (b << 21 | b >>> 11) + c;
        // The block's result is added to the previous state, wrapping mod 2^32, rather than
        // replacing it.
        this.state[0] += a;
        this.state[1] += b;
        this.state[2] += c;
        this.state[3] += d;
    }

    /**
     * Writes each word as 4 little-endian bytes, so the 4 state words give 16 bytes and the 2
     * count words give the 8-byte length.
     */
    public final byte[] wordsToBytes(int[] words) {
        int bytes_length = words.length * 4;
        byte[] bytes = new byte[bytes_length];
        int i = 0;

        for (int j = 0; j < bytes_length; i++) {
            bytes[j++] = (byte) words[i];
            bytes[j++] = (byte) (words[i] >>> 8);
            bytes[j++] = (byte) (words[i] >>> 16);
            bytes[j++] = (byte) (words[i] >>> 24);
        }

        return bytes;
    }
}
