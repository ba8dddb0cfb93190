/*
 * Computes a SHA-1 digest: update collects bytes in a 64-byte buffer and runs processBlock on each
 * full block, keeping a 64-bit bit count split across two ints, and finish pads, appends the count
 * and produces the 20-byte result. Both update and finish throw unless Environment2.featureW is
 * set. processBlock clears bufferLength, which both callers rely on. After finish the object stays
 * finalized and returns the same digest until reset.
 */
package app.format;

public class Sha1Digest extends TransformBase {

    /**
     * One additive constant for each group of 20 rounds.
     */
    public static final int[] ROUND_CONSTANTS = {0x5a827999, 0x6ed9eba1, 0x8f1bbcdc, 0xca62c1d6};

    public int bitCountHigh = 0;
    public int bitCountLow = 0;
    public byte[] buffer = new byte[64];
    public int bufferLength = 0;
    public boolean finalized = false;
    /**
     * Words 0 to 4 carry the chaining state that processBlock updates and finish reads.
     */
    public int[] digestWords = new int[20];
    /**
     * Message schedule, rebuilt for each block.
     */
    public int[] schedule = new int[80];

    public Sha1Digest() {
        this.tag = 160;
        this.reset();
    }

    @Override
    public void update(byte[] data, int offset, int length) {
        if (!Environment2.featureW) {
            throw new CryptoException(702, TripleFormatter.formatTriple(19, 19, 105));
        }
        if (data == null) {
            throw new MessageException(TripleFormatter.formatTriple(38, 4, 63));
        }
        while (length > 0) {
            // Copies only up to the block boundary, so a full block is processed before more bytes
            // arrive.
            int canCopy = Math.min(length, 64 - this.bufferLength);
            System.arraycopy(data, offset, this.buffer, this.bufferLength, canCopy);
            offset += canCopy;
            length -= canCopy;
            this.bufferLength += canCopy;
            int newCount = this.bitCountLow + canCopy * 8;
            // Carry into the high word when the low bit count wraps
            boolean overflow = this.bitCountLow < 0 && newCount >= 0;
            if (overflow) {
                int previous = this.bitCountHigh++;
                if (previous == -1) {
                    break;
                }
            }
            this.bitCountLow = newCount;
            if (this.bufferLength == 64) {
                this.processBlock();
            }
        }
    }

    @Override
    public Object clone() {
        // Starts from a fresh digest and copies all running state, so the clone and this object
        // then advance independently; result is not copied.
        Sha1Digest copy = new Sha1Digest();
        for (int i = 0; i < 20; i++) {
            copy.digestWords[i] = this.digestWords[i];
        }
        copy.bufferLength = this.bufferLength;
        for (int i = 0; i < this.buffer.length; i++) {
            copy.buffer[i] = this.buffer[i];
        }
        copy.bitCountHigh = this.bitCountHigh;
        copy.bitCountLow = this.bitCountLow;
        copy.finalized = this.finalized;
        for (int i = 0; i < this.schedule.length; i++) {
            copy.schedule[i] = this.schedule[i];
        }
        return copy;
    }

    @Override
    public byte[] finish() {
        if (!Environment2.featureW) {
            throw new CryptoException(702, TripleFormatter.formatTriple(0, 19, 37));
        }
        if (!this.finalized) {
            // With more than 55 bytes buffered the 0x80 byte and the 8-byte length can't both fit,
            // so an extra padded block is processed first. Example: 60 bytes put 0x80 at index 60
            // and zeros to 64, then a block of 56 zeros follows.
            if (this.bufferLength > 55) {
                this.buffer[this.bufferLength++] = (byte) 0x80;
                while (this.bufferLength < 64) {
                    this.buffer[this.bufferLength++] = 0;
                }
                this.processBlock();
                while (this.bufferLength < 56) {
                    this.buffer[this.bufferLength++] = 0;
                }
            } else {
                this.buffer[this.bufferLength++] = (byte) 0x80;
                while (this.bufferLength < 56) {
                    this.buffer[this.bufferLength++] = 0;
                }
            }
            // The bit count goes big-endian into the last 8 bytes, high word first.
            this.buffer[56] = (byte) (this.bitCountHigh >>> 24);
            this.buffer[57] = (byte) (this.bitCountHigh >>> 16);
            this.buffer[58] = (byte) (this.bitCountHigh >>> 8);
            this.buffer[59] = (byte) this.bitCountHigh;
            this.buffer[60] = (byte) (this.bitCountLow >>> 24);
            this.buffer[61] = (byte) (this.bitCountLow >>> 16);
            this.buffer[62] = (byte) (this.bitCountLow >>> 8);
            this.buffer[63] = (byte) this.bitCountLow;
            this.processBlock();
            // The buffer and counts are cleared after the last block, and finalized stops a second
            // finish from padding again.
            for (int i = 0; i < 64; i++) {
                this.buffer[i] = 0;
            }
            this.bitCountLow = 0;
            this.bitCountHigh = 0;
            this.finalized = true;
        }
        this.result = new byte[20];
        for (int i = 0; i < 20; i++) {
            // Byte i comes from word i / 4, most significant byte first. Example: i = 5 takes bits
            // 16 to 23 of word 1.
            int word = this.digestWords[i >>> 2];
            this.result[i] = (byte) (word >>> (3 - (i & 3)) * 8);
        }
        return this.result;
    }

    @Override
    public void reset() {
        // The buffer contents are left in place; bufferLength 0 makes them ignored.
        this.bitCountHigh = 0;
        this.bitCountLow = 0;
        this.bufferLength = 0;
        this.digestWords[0] = 0x67452301;
        this.digestWords[1] = 0xefcdab89;
        // These negative literals are the same 32-bit patterns as the standard hex initial values.
        this.digestWords[2] = -0x67452302;
        this.digestWords[3] = 0x10325476;
        this.digestWords[4] = -0x3c2d1e10;
        this.finalized = false;
    }

    public final void processBlock() {
        int i;
        int temp;
        // Loads 16 big-endian words; the masks drop the sign extension of each byte.
        for (i = 0; i < 16; i++) {
            this.schedule[i] = ((this.buffer[(i * 4)] << 24) & 0xFF000000)
                             | ((this.buffer[(i * 4) + 1] << 16) & 0x00FF0000)
                             | ((this.buffer[(i * 4) + 2] << 8) & 0x0000FF00)
                             | (this.buffer[(i * 4) + 3] & 0x000000FF);
        }
        // Each further word is the XOR of four earlier words, rotated left by one bit.
        for (; i < 80; i++) {
            temp = this.schedule[i - 3] ^ this.schedule[i - 8]
                 ^ this.schedule[i - 14] ^ this.schedule[i - 16];
            this.schedule[i] = (temp << 1) | (temp >>> 31);
        }
        int[] stateA = this.digestWords;
        int stateB = stateA[0];
        int stateC = stateA[1];
        int stateD = stateA[2];
        int stateE = stateA[3];
        int stateF = stateA[4];
        // Rounds 0 to 19 use the choose function, taking bits of stateD where stateC has 1 and of
        // stateE where it has 0; every round rotates stateB left by 5 and stateC left by 30.
        for (i = 0; i < 20; i++) {
            temp = ((stateB << 5) | (stateB >>> 27)) + ((stateC & stateD) | (~stateC & stateE))
                 + stateF + this.schedule[i] + ROUND_CONSTANTS[0];
            stateF = stateE;
            stateE = stateD;
            stateD = (stateC << 30) | (stateC >>> 2);
            stateC = stateB;
            stateB = temp;
        }
        // Rounds 20 to 39 and 60 to 79 use the parity function, rounds 40 to 59 the majority
        // function.
        while (i < 40) {
            temp = ((stateB << 5) | (stateB >>> 27)) + (stateC ^ stateD ^ stateE)
                 + stateF + this.schedule[i] + ROUND_CONSTANTS[1];
            stateF = stateE;
            stateE = stateD;
            stateD = (stateC << 30) | (stateC >>> 2);
            stateC = stateB;
            stateB = temp;
            i++;
        }
        while (i < 60) {
            temp = ((stateB << 5) | (stateB >>> 27))
                 + ((stateC & stateD) | (stateC & stateE) | (stateD & stateE))
                 + stateF + this.schedule[i] + ROUND_CONSTANTS[2];
            stateF = stateE;
            stateE = stateD;
            stateD = (stateC << 30) | (stateC >>> 2);
            stateC = stateB;
            stateB = temp;
            i++;
        }
        while (i < 80) {
            temp = ((stateB << 5) | (stateB >>> 27)) + (stateC ^ stateD ^ stateE)
                 + stateF + this.schedule[i] + ROUND_CONSTANTS[3];
            stateF = stateE;
            stateE = stateD;
            stateD = (stateC << 30) | (stateC >>> 2);
            stateC = stateB;
            stateB = temp;
            i++;
        }
        // The sums wrap modulo 2^32 through int overflow, as SHA-1 requires.
        this.digestWords[0] = this.digestWords[0] + stateB;
        this.digestWords[1] = this.digestWords[1] + stateC;
        this.digestWords[2] = this.digestWords[2] + stateD;
        this.digestWords[3] = this.digestWords[3] + stateE;
        this.digestWords[4] = this.digestWords[4] + stateF;
        // Clearing bufferLength here lets update and finish refill the buffer after each block.
        this.bufferLength = 0;
    }
}
