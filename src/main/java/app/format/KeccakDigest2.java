/*
 * Computes a Keccak/SHA-3 style hash by buffering input into rate-sized blocks, XORing each full
 * block into a 5x5 lane state and running the 24-round permutation, then padding the tail in
 * finish and reading the digest out of the state. The static block builds the round constants and
 * rotation offsets once, so permute needs no literal tables. update, finish and reset share
 * buffer, bufferLength and state, and finish resets afterwards, so one object can hash message
 * after message. rate, tag and padding must be set before the first update, since update cuts
 * blocks at the current rate.
 */
package app.format;

/**
 * Keccak sponge (FIPS 202) with SHA-3 padding; subclasses set the rate in bytes and the output
 * size in tag, then reset.
 */
public class KeccakDigest2 extends TransformBase {
    /**
     * One 64-bit constant per round, XORed into lane (0,0) as the last step of each permute round.
     */
    public static final long[] ROUND_CONSTANTS = new long[24];
    /**
     * Indexed [x][y]; entry (0,0) is never visited by the loop below and stays 0.
     */
    public static final int[][] ROTATIONS = new int[5][5];

    static {
        // rc(t) from the degree-8 LFSR of FIPS 202 3.2.5
        int r = 1;
        boolean[] rc = new boolean[255];
        // r holds x^t reduced by the LFSR polynomial: when a shift carries into bit 8, XOR with
        // 0x171 clears that bit and keeps r within 8 bits. rc[t] is the lowest bit, so rc[0] is 1
        // and rc[1..6] are 0 while r runs 2, 4, ..., 64.
        for (int t = 0; t < 255; t++) {
            rc[t] = (r & 1) != 0;
            r <<= 1;
            if ((r & 0x100) != 0) {
                r ^= 0x171;
            }
        }
        for (int round = 0; round < 24; round++) {
            long value = 0;
            // Only bit positions 2^j - 1 (0, 1, 3, 7, 15, 31, 63) can be set; round 0 reads
            // rc[0..6], of which only rc[0] is 1, so ROUND_CONSTANTS[0] is 1.
            for (int j = 0; j <= 6; j++) {
                if (rc[(j + 7 * round) % 255]) {
                    value |= 1L << ((1 << j) - 1);
                }
            }
            ROUND_CONSTANTS[round] = value;
        }
        // rho offsets of FIPS 202 3.2.2
        int x = 1;
        int y = 0;
        // Walks (x,y) from (1,0) through the other 24 lanes; t = 0 gives offset 1 at (1,0), then
        // the step moves to (0,2), which gets 3.
        for (int t = 0; t < 24; t++) {
            ROTATIONS[x][y] = ((t + 1) * (t + 2) / 2) % 64;
            int nx = y;
            y = (2 * x + 3 * y) % 5;
            x = nx;
        }
    }

    /**
     * Lane i of the byte stream is state[i % 5][i / 5], both when absorbing and when squeezing.
     */
    public long[][] state = new long[5][5];
    /**
     * Sized for the whole 200-byte state, so any rate fits; only the first rate bytes are used.
     */
    public byte[] buffer = new byte[200];
    /**
     * Stays below rate between calls, because update absorbs as soon as the buffer is full.
     */
    public int bufferLength;
    /**
     * These defaults, with tag 256, are the SHA3-256 parameters.
     */
    public int rate = 136;
    public int padding = 0x06;

    public KeccakDigest2() {
        this.tag = 256;
        this.reset();
    }

    /** 1 (the default) pads as SHA-3, any other value as the original Keccak submission. */
    public void setVariant(int variant) {
        this.padding = variant == 1 ? 0x06 : 0x01;
    }

    @Override
    public void reset() {
        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 5; y++) {
                this.state[x][y] = 0;
            }
        }
        // Buffer bytes past bufferLength are not cleared; finish copies only the first
        // bufferLength bytes, so stale bytes never reach the state.
        this.bufferLength = 0;
    }

    @Override
    public void update(byte[] data, int offset, int length) {
        while (length > 0) {
            // Example: rate 136, bufferLength 100, length 50: 36 bytes fill and absorb the block,
            // and the next pass buffers the remaining 14.
            int n = Math.min(length, this.rate - this.bufferLength);
            System.arraycopy(data, offset, this.buffer, this.bufferLength, n);
            this.bufferLength += n;
            offset += n;
            length -= n;
            if (this.bufferLength == this.rate) {
                this.absorbBlocks(this.buffer, this.rate);
                this.bufferLength = 0;
            }
        }
    }

    @Override
    public byte[] finish() {
        byte[] last = new byte[this.rate];
        System.arraycopy(this.buffer, 0, last, 0, this.bufferLength);
        // bufferLength is below rate here, so the padding byte is in range; when it is rate - 1,
        // this byte and the 0x80 below land in one byte, giving 0x86 with SHA-3 padding.
        last[this.bufferLength] ^= (byte) this.padding;
        last[this.rate - 1] ^= (byte) 0x80;
        // last is exactly one rate long, so this absorbs and permutes once.
        this.absorbBlocks(last, this.rate);
        this.result = new byte[this.tag / 8];
        // Output comes from this single state with no further permutation; byte i is byte i & 7
        // (low first) of lane i >>> 3, e.g. i = 9 is the second byte of state[1][0].
        for (int i = 0; i < this.result.length; i++) {
            int lane = i >>> 3;
            this.result[i] = (byte) (this.state[lane % 5][lane / 5] >>> (8 * (i & 7)));
        }
        // Clears the state for the next message; result still holds the digest just returned.
        this.reset();
        return this.result;
    }

    /** XORs each whole rate-sized block of data[0, length) into the state and permutes. */
    public void absorbBlocks(byte[] data, int length) {
        // Only whole blocks are taken and a shorter tail is ignored; update and finish both pass
        // exactly one rate.
        for (int off = 0; off + this.rate <= length; off += this.rate) {
            for (int i = 0; i < this.rate / 8; i++) {
                long v = 0;
                // Assembles the lane little-endian: byte j of the 8-byte group lands at bits 8j to
                // 8j+7.
                for (int j = 7; j >= 0; j--) {
                    v = (v << 8) | (data[off + i * 8 + j] & 0xffL);
                }
                this.state[i % 5][i / 5] ^= v;
            }
            this.permute();
        }
    }

    public final void permute() {
        long[][] a = this.state;
        long[] c = new long[5];
        long[][] b = new long[5][5];
        for (int round = 0; round < 24; round++) {
            for (int x = 0; x < 5; x++) {
                // Theta: c[x] is the parity of column x across all five rows.
                c[x] = a[x][0] ^ a[x][1] ^ a[x][2] ^ a[x][3] ^ a[x][4];
            }
            for (int x = 0; x < 5; x++) {
                // d mixes the left neighbour column with the right neighbour rotated by 1, and is
                // XORed into every lane of column x.
                long d = c[(x + 4) % 5] ^ Long.rotateLeft(c[(x + 1) % 5], 1);
                for (int y = 0; y < 5; y++) {
                    a[x][y] ^= d;
                }
            }
            for (int x = 0; x < 5; x++) {
                for (int y = 0; y < 5; y++) {
                    // Rho and pi together: each lane is rotated by its offset and moved from (x,y)
                    // to (y, 2x+3y mod 5); this map is a bijection, so b is fully rewritten each
                    // round and needs no clearing.
                    b[y][(2 * x + 3 * y) % 5] = Long.rotateLeft(a[x][y], ROTATIONS[x][y]);
                }
            }
            for (int x = 0; x < 5; x++) {
                for (int y = 0; y < 5; y++) {
                    // Chi reads only b, so a can be overwritten in place.
                    a[x][y] = b[x][y] ^ (~b[(x + 1) % 5][y] & b[(x + 2) % 5][y]);
                }
            }
            // Iota: only lane (0,0) takes the round constant.
            a[0][0] ^= ROUND_CONSTANTS[round];
        }
    }

    @Override
    public Object clone() {
        // The copy is a plain KeccakDigest2; copyTo overwrites its defaults with this object's
        // rate, tag and padding, so it continues the same hash.
        KeccakDigest2 copy = new KeccakDigest2();
        this.copyTo(copy);
        return copy;
    }

    /**
     * Copies the mid-message state so target can go on and finish on its own; result is not
     * copied.
     */
    public void copyTo(KeccakDigest2 target) {
        for (int x = 0; x < 5; x++) {
            System.arraycopy(this.state[x], 0, target.state[x], 0, 5);
        }
        System.arraycopy(this.buffer, 0, target.buffer, 0, this.buffer.length);
        target.bufferLength = this.bufferLength;
        target.rate = this.rate;
        target.tag = this.tag;
        target.padding = this.padding;
    }
}
