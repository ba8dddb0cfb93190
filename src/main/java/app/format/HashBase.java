/*
 * Computes a SHA-384 digest incrementally. update fills a 128-byte buffer and runs processBlock on
 * each full block. finish pads the tail, appends the 128-bit bit count and emits the first tag/8
 * bytes of the eight-word state. hashState, buffer, bufferLength and the length counters are
 * shared by all methods; outside reset, processBlock is the only place bufferLength returns to
 * zero. finish ends with reset, so the same object can hash a new message right away.
 */
package app.format;

/**
 * SHA-384 (FIPS 180-4 6.5) over the SHA-512 compression; subclasses change the starting values
 * and the output size.
 */
public class HashBase extends TransformBase {
    /**
     * Eighty 64-bit constants, one added in each of the 80 rounds of processBlock.
     */
    public static final long[] ROUND_CONSTANTS = {
        0x428a2f98d728ae22L, 0x7137449123ef65cdL, 0xb5c0fbcfec4d3b2fL, 0xe9b5dba58189dbbcL,
        0x3956c25bf348b538L, 0x59f111f1b605d019L, 0x923f82a4af194f9bL, 0xab1c5ed5da6d8118L,
        0xd807aa98a3030242L, 0x12835b0145706fbeL, 0x243185be4ee4b28cL, 0x550c7dc3d5ffb4e2L,
        0x72be5d74f27b896fL, 0x80deb1fe3b1696b1L, 0x9bdc06a725c71235L, 0xc19bf174cf692694L,
        0xe49b69c19ef14ad2L, 0xefbe4786384f25e3L, 0x0fc19dc68b8cd5b5L, 0x240ca1cc77ac9c65L,
        0x2de92c6f592b0275L, 0x4a7484aa6ea6e483L, 0x5cb0a9dcbd41fbd4L, 0x76f988da831153b5L,
        0x983e5152ee66dfabL, 0xa831c66d2db43210L, 0xb00327c898fb213fL, 0xbf597fc7beef0ee4L,
        0xc6e00bf33da88fc2L, 0xd5a79147930aa725L, 0x06ca6351e003826fL, 0x142929670a0e6e70L,
        0x27b70a8546d22ffcL, 0x2e1b21385c26c926L, 0x4d2c6dfc5ac42aedL, 0x53380d139d95b3dfL,
        0x650a73548baf63deL, 0x766a0abb3c77b2a8L, 0x81c2c92e47edaee6L, 0x92722c851482353bL,
        0xa2bfe8a14cf10364L, 0xa81a664bbc423001L, 0xc24b8b70d0f89791L, 0xc76c51a30654be30L,
        0xd192e819d6ef5218L, 0xd69906245565a910L, 0xf40e35855771202aL, 0x106aa07032bbd1b8L,
        0x19a4c116b8d2d0c8L, 0x1e376c085141ab53L, 0x2748774cdf8eeb99L, 0x34b0bcb5e19b48a8L,
        0x391c0cb3c5c95a63L, 0x4ed8aa4ae3418acbL, 0x5b9cca4f7763e373L, 0x682e6ff3d6b2b8a3L,
        0x748f82ee5defb2fcL, 0x78a5636f43172f60L, 0x84c87814a1f0ab72L, 0x8cc702081a6439ecL,
        0x90befffa23631e28L, 0xa4506cebde82bde9L, 0xbef9a3f7b2c67915L, 0xc67178f2e372532bL,
        0xca273eceea26619cL, 0xd186b8c721c0c207L, 0xeada7dd6cde0eb1eL, 0xf57d4f7fee6ed178L,
        0x06f067aa72176fbaL, 0x0a637dc5a2c898a6L, 0x113f9804bef90daeL, 0x1b710b35131c471bL,
        0x28db77f523047d84L, 0x32caab7b40c72493L, 0x3c9ebe0a15c9bebcL, 0x431d67c49c100d4cL,
        0x4cc5d4becb3e42b6L, 0x597f299cfc657e2aL, 0x5fcb6fab3ad6faecL, 0x6c44198c4a475817L
    };
    /**
     * Eight 64-bit chaining words, updated by each processBlock and read out by finish.
     */
    public long[] hashState = new long[8];
    /**
     * Message schedule, refilled for every block; it is kept as a field only to avoid allocating
     * one per block.
     */
    public long[] schedule = new long[80];
    /**
     * Holds the current partial block; bufferLength counts its used bytes and stays below 128
     * between calls.
     */
    public byte[] buffer = new byte[128];
    public int bufferLength;
    /**
     * lengthLow and lengthHigh form a 128-bit unsigned count of message bits, low word first.
     */
    public long lengthLow;
    public long lengthHigh;

    public HashBase() {
        // Output size in bits; with 384, finish returns 48 bytes.
        this.tag = 384;
        this.reset();
    }

    /** Loads the starting values. */
    public void initState() {
        this.hashState[0] = 0xcbbb9d5dc1059ed8L;
        this.hashState[1] = 0x629a292a367cd507L;
        this.hashState[2] = 0x9159015a3070dd17L;
        this.hashState[3] = 0x152fecd8f70e5939L;
        this.hashState[4] = 0x67332667ffc00b31L;
        this.hashState[5] = 0x8eb44a8768581511L;
        this.hashState[6] = 0xdb0c2e0d64f98fa7L;
        this.hashState[7] = 0x47b5481dbefa4fa4L;
    }

    @Override
    public void reset() {
        this.bufferLength = 0;
        this.lengthLow = 0;
        this.lengthHigh = 0;
        this.initState();
    }

    @Override
    public void update(byte[] data, int offset, int length) {
        while (length > 0) {
            // n is capped by the space left in the block; e.g. with 100 bytes buffered and 50
            // given, n is 28, which fills the block, and the next pass takes the remaining 22.
            int n = Math.min(length, 128 - this.bufferLength);
            System.arraycopy(data, offset, this.buffer, this.bufferLength, n);
            this.bufferLength += n;
            offset += n;
            length -= n;
            // The count is kept in bits, hence n << 3; an unsigned wrap of the low word shows up
            // as the new value comparing below the old one, and it carries into lengthHigh.
            long bits = this.lengthLow + ((long) n << 3);
            if (Long.compareUnsigned(bits, this.lengthLow) < 0) {
                this.lengthHigh++;
            }
            this.lengthLow = bits;
            if (this.bufferLength == 128) {
                // processBlock sets bufferLength to 0, so the next pass starts at the front of the
                // buffer.
                this.processBlock();
            }
        }
    }

    @Override
    public byte[] finish() {
        long high = this.lengthHigh;
        long low = this.lengthLow;
        // There is always room for the 0x80 marker, because a full buffer is compressed at once
        // and bufferLength is at most 127 here.
        this.buffer[this.bufferLength++] = (byte) 0x80;
        // The length needs the last 16 bytes of a block. E.g. 111 buffered bytes become 112 with
        // the marker and still fit; 112 bytes become 113, so this block is zero-filled and
        // compressed, and the length goes into a fresh block.
        if (this.bufferLength > 112) {
            while (this.bufferLength < 128) {
                this.buffer[this.bufferLength++] = 0;
            }
            this.processBlock();
        }
        // After the extra processBlock, bufferLength is 0, so this zeroes the whole first 112
        // bytes of the new block.
        while (this.bufferLength < 112) {
            this.buffer[this.bufferLength++] = 0;
        }
        for (int i = 0; i < 8; i++) {
            // The 128-bit bit count is written big-endian, high word at offset 112 and low word at
            // 120.
            this.buffer[112 + i] = (byte) (high >>> (56 - 8 * i));
            this.buffer[120 + i] = (byte) (low >>> (56 - 8 * i));
        }
        this.processBlock();
        this.result = new byte[this.tag / 8];
        for (int i = 0; i < this.result.length; i++) {
            // Bytes are taken big-endian from the words; e.g. byte 9 is hashState[1] shifted right
            // by 48.
            this.result[i] = (byte) (this.hashState[i >>> 3] >>> (56 - 8 * (i & 7)));
        }
        this.reset();
        return this.result;
    }

    @Override
    public Object clone() {
        // Builds a fresh HashBase and copies the running state into it, tag included, so the copy
        // can continue the same message independently.
        HashBase copy = new HashBase();
        this.copyTo(copy);
        return copy;
    }

    /**
     * Copies the state needed to resume hashing; schedule is left alone because processBlock
     * refills it from the buffer.
     */
    public void copyTo(HashBase target) {
        System.arraycopy(this.hashState, 0, target.hashState, 0, 8);
        System.arraycopy(this.buffer, 0, target.buffer, 0, this.buffer.length);
        target.bufferLength = this.bufferLength;
        target.lengthLow = this.lengthLow;
        target.lengthHigh = this.lengthHigh;
        target.tag = this.tag;
    }

    /**
     * Precondition: buffer holds a full 128-byte block.
     */
    public final void processBlock() {
        long[] w = this.schedule;
        // The first 16 schedule words are the block read as big-endian 64-bit words.
        for (int i = 0; i < 16; i++) {
            long v = 0;
            for (int j = 0; j < 8; j++) {
                v = (v << 8) | (this.buffer[i * 8 + j] & 0xffL);
            }
            w[i] = v;
        }
        for (int i = 16; i < 80; i++) {
            // Expands the schedule with sigma0 (rotations 1 and 8, shift 7) and sigma1 (rotations
            // 19 and 61, shift 6); long additions wrap modulo 2^64 as the algorithm requires.
            long s0 = Long.rotateRight(w[i - 15], 1) ^ Long.rotateRight(w[i - 15], 8) ^ (w[i - 15] >>> 7);
            long s1 = Long.rotateRight(w[i - 2], 19) ^ Long.rotateRight(w[i - 2], 61) ^ (w[i - 2] >>> 6);
            w[i] = w[i - 16] + s0 + w[i - 7] + s1;
        }
        long a = this.hashState[0], b = this.hashState[1], c = this.hashState[2], d = this.hashState[3];
        long e = this.hashState[4], f = this.hashState[5], g = this.hashState[6], h = this.hashState[7];
        for (int i = 0; i < 80; i++) {
            long t1 = h + (Long.rotateRight(e, 14) ^ Long.rotateRight(e, 18) ^ Long.rotateRight(e, 41))
                    + ((e & f) ^ (~e & g)) + ROUND_CONSTANTS[i] + w[i];
            long t2 = (Long.rotateRight(a, 28) ^ Long.rotateRight(a, 34) ^ Long.rotateRight(a, 39))
                    + ((a & b) ^ (a & c) ^ (b & c));
            h = g;
            g = f;
            f = e;
            e = d + t1;
            d = c;
            c = b;
            b = a;
            a = t1 + t2;
        }
        // The block's result is added onto the previous chaining value rather than replacing it.
        this.hashState[0] += a;
        this.hashState[1] += b;
        this.hashState[2] += c;
        this.hashState[3] += d;
        this.hashState[4] += e;
        this.hashState[5] += f;
        this.hashState[6] += g;
        this.hashState[7] += h;
        // Clearing the count here lets update and finish start the next block without extra steps.
        this.bufferLength = 0;
    }
}
