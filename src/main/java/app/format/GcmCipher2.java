/*
 * Runs AES-GCM as static steps over a shared StreamState whose length field holds the phase. Phase
 * 0 takes nonce bytes through absorbAad, phase 1 takes additional data through updateMac, phase 2
 * runs processData, and finishTag returns the phase to 0. Each phase is closed by the first call
 * of the next one, which folds any partial block into the GHASH accumulator keyA. initGcm must run
 * first, once state.table and state.position hold the key schedule, to build the tables that
 * multiplyH reads.
 */
package app.format;

public class GcmCipher2 extends AesCipherSuite {
    // GHASH's 4-bit reduction table: the multiples of the GCM polynomial's low term (0xE1 << 8)
    public static final long[] REDUCTION_TABLE = {
        0x0000, 0x1C20, 0x3840, 0x2460, 0x7080, 0x6CA0, 0x48C0, 0x54E0,
        0xE100, 0xFD20, 0xD940, 0xC560, 0x9180, 0x8DA0, 0xA9C0, 0xB5E0 };

    /**
     * Closes the data phase and writes up to tag.length bytes of tag: the GHASH of the length
     * block XORed with the encrypted initial counter saved in iv.
     */
    public static void finishTag(StreamState state, byte[] tag) throws LicenseException {
        // Offset 16 is allowed because processData leaves a just-filled block unmultiplied until
        // the next byte arrives or this call runs.
        if (state.offset > 16 || state.offset < 0) {
            throw new LicenseException(IntFormatter.formatInts3(103, 18, 2));
        }
        if (state.length != 2) {
            throw new LicenseException(IntFormatter.formatInts3(121, 18, 80));
        }
        // A trailing partial or just-filled block still needs its multiply, since its bytes are
        // already XORed into keyA. With 33 data bytes, bytesOut reaches 256 for the two whole
        // blocks, and adding 8 here gives 264 bits.
        if (state.offset > 0) {
            state.bytesOut += state.offset * 8;
            multiplyH(state, state.keyA);
        }
        // state.tag serves as scratch for the length block: the additional-data bit count and then
        // the data bit count, each as a 64-bit big-endian value.
        writeInt32((int) (state.bytesIn >>> 32), state.tag, 0);
        writeInt32((int) state.bytesIn, state.tag, 4);
        writeInt32((int) (state.bytesOut >>> 32), state.tag, 8);
        writeInt32((int) state.bytesOut, state.tag, 12);
        for (int i = 0; i < 16; i++) {
            state.keyA[i] = (byte) (state.keyA[i] ^ state.tag[i]);
        }
        multiplyH(state, state.keyA);
        System.arraycopy(state.iv, 0, state.tag, 0, 16);
        AesEngine.encryptBlock(state.tag, state.table, state.position);
        // A tag array shorter than 16 gets a truncated tag.
        for (int i2 = 0; i2 < 16; i2++) {
            if (i2 < tag.length) {
                tag[i2] = (byte) (state.tag[i2] ^ state.keyA[i2]);
            } else {
                state.length = 0;
                return;
            }
        }
        state.length = 0;
    }

    /**
     * Reads four bytes big-endian as an unsigned 32-bit value, so bytes 80 00 00 01 give
     * 0x80000001.
     */
    public static long readInt64(byte[] b, int o) {
        return ((long) (b[o] << 24)) & 4278190080L | ((long) (b[o + 1] << 16)) & 16711680 | ((long) (b[o + 2] << 8)) & 65280 | ((long) b[o + 3]) & 255;
    }

    public static void writeInt32(int val, byte[] dst, int o) {
        dst[o + 0] = (byte) (val >>> 24);
        dst[o + 1] = (byte) (val >>> 16);
        dst[o + 2] = (byte) (val >>> 8);
        dst[o + 3] = (byte) val;
    }

    /**
     * Throws once mark has counted down to zero. Otherwise it decrements mark and adds one to the
     * counter in keyB, so 00 00 00 FF in the last four bytes becomes 00 00 01 00.
     */
    public static void incrementCounter(StreamState state) throws LicenseException {
        if (state.mark == 0) {
            throw new LicenseException(IntFormatter.formatInts3(139, 16, 105));
        }
        state.mark--;
        // Big-endian increment of the last four counter bytes
        for (int i = 15; i >= 12 && (++state.keyB[i] & 0xff) == 0; i--) {
        }
    }

    /**
     * Feeds additional data into GHASH. If the phase is still 0, it first turns the buffered nonce
     * into the initial counter. The data may be split anywhere across calls, because offset
     * carries a partial block over.
     */
    public static void updateMac(StreamState state, byte[] additionalData) throws LicenseException {
        if (state.offset > 16 || state.offset < 0) {
            throw new LicenseException(IntFormatter.formatInts3(31, 18, 36));
        }
        if (state.length == 0) {
            // A 12-byte nonce that arrived with open still true becomes the counter directly, as
            // the nonce followed by 00 00 00 01. Every other nonce is hashed.
            if (!state.open || state.offset != 12) {
                // Hashing path: fold in the leftover nonce bytes, then a length block of 64 zero
                // bits followed by the nonce bit count. A 16-byte nonce arrives here with offset 0
                // and bytesIn at 128.
                for (int i = 0; i < state.offset; i++) {
                    state.keyA[i] = (byte) (state.keyA[i] ^ state.tag[i]);
                }
                if (state.offset > 0) {
                    state.bytesIn += state.offset * 8;
                    multiplyH(state, state.keyA);
                }
                for (int nextBlockLength2 = 0; nextBlockLength2 < 8; nextBlockLength2++) {
                    state.tag[nextBlockLength2] = 0;
                }
                writeInt32((int) (state.bytesIn >>> 32), state.tag, 8);
                writeInt32((int) state.bytesIn, state.tag, 12);
                for (int nextBlockLength3 = 0; nextBlockLength3 < 16; nextBlockLength3++) {
                    state.keyA[nextBlockLength3] = (byte) (state.keyA[nextBlockLength3] ^ state.tag[nextBlockLength3]);
                }
                multiplyH(state, state.keyA);
                System.arraycopy(state.keyA, 0, state.keyB, 0, 16);
                state.keyA = new byte[16];
            } else {
                System.arraycopy(state.tag, 0, state.keyB, 0, 12);
                state.keyB[12] = 0;
                state.keyB[13] = 0;
                state.keyB[14] = 0;
                state.keyB[15] = 1;
            }
            // iv keeps the initial counter for finishTag, and bytesIn restarts to count
            // additional-data bits.
            System.arraycopy(state.keyB, 0, state.iv, 0, 16);
            state.tag = new byte[16];
            state.offset = 0;
            state.bytesIn = 0;
            state.length = 1;
        }
        if (state.length != 1 || state.offset >= 16) {
            throw new LicenseException(IntFormatter.formatInts3(49, 18, 57));
        }
        if (additionalData == null) {
            additionalData = new byte[0];
        }
        int nextBlockEnd = 0;
        int nextBlockLength4 = 0;
        // Whole 16-byte blocks go straight into keyA only when no partial block is pending; the
        // remaining bytes go in one at a time.
        if (state.offset == 0) {
            nextBlockEnd = 0;
            while (nextBlockEnd < (additionalData.length & -16)) {
                for (int i2 = 0; i2 < 16; i2++) {
                    state.keyA[i2] = (byte) (state.keyA[i2] ^ additionalData[nextBlockEnd + i2]);
                }
                multiplyH(state, state.keyA);
                state.bytesIn += 128;
                nextBlockEnd += 16;
            }
            nextBlockLength4 = 0 + nextBlockEnd;
        }
        // Unlike absorbAad, bytes are XORed into keyA at once, so a partial block later needs only
        // its multiply.
        while (nextBlockEnd < additionalData.length) {
            byte[] bArr = state.keyA;
            int i3 = state.offset;
            bArr[i3] = (byte) (bArr[i3] ^ additionalData[nextBlockLength4]);
            nextBlockLength4++;
            state.offset++;
            if (state.offset == 16) {
                multiplyH(state, state.keyA);
                state.offset = 0;
                state.bytesIn += 128;
            }
            nextBlockEnd++;
        }
    }

    /**
     * Encrypts srcBytes into dstBytes. When decrypting, it reads ciphertext from dstBytes and
     * writes plaintext into srcBytes. Either way GHASH absorbs dstBytes, the ciphertext, and
     * srcBytes.length sets how many bytes are handled.
     */
    public static void processData(StreamState state, byte[] srcBytes, byte[] dstBytes, boolean isEncrypting) throws LicenseException {
        int i = state.offset;
        if (i > 16 || i < 0) {
            throw new LicenseException(IntFormatter.formatInts3(67, 18, 82));
        }
        int i2 = state.length;
        // The first data call closes phase 1. It multiplies in any partial additional-data block,
        // steps the counter past its initial value, and encrypts the counter as the first
        // keystream block in state.tag.
        if (i2 == 1) {
            int i3 = state.offset;
            if (i3 > 0) {
                state.bytesIn += i3 * 8;
                multiplyH(state, state.keyA);
            }
            incrementCounter(state);
            System.arraycopy(state.keyB, 0, state.tag, 0, 16);
            AesEngine.encryptBlock(state.tag, state.table, state.position);
            state.offset = 0;
            state.length = 2;
            i2 = 2;
        }
        if (i2 != 2) {
            throw new LicenseException(IntFormatter.formatInts3(85, 18, 26));
        }
        if (srcBytes == null) {
            srcBytes = new byte[0];
        }
        int nextBlockEnd2 = 0;
        // When the state is block aligned, whole blocks are handled at once, with the next
        // keystream block made right after each one.
        if (state.offset == 0) {
            nextBlockEnd2 = 0;
            if (isEncrypting) {
                while (nextBlockEnd2 < (srcBytes.length & -16)) {
                    for (int j = 0; j < 16; j++) {
                        int k = nextBlockEnd2 + j;
                        dstBytes[k] = (byte) (srcBytes[k] ^ state.tag[j]);
                        byte[] bArr = state.keyA;
                        bArr[j] = (byte) (bArr[j] ^ dstBytes[k]);
                    }
                    state.bytesOut += 128;
                    multiplyH(state, state.keyA);
                    incrementCounter(state);
                    System.arraycopy(state.keyB, 0, state.tag, 0, 16);
                    AesEngine.encryptBlock(state.tag, state.table, state.position);
                    nextBlockEnd2 += 16;
                }
            } else {
                while (nextBlockEnd2 < (srcBytes.length & -16)) {
                    for (int j2 = 0; j2 < 16; j2++) {
                        byte[] bArr2 = state.keyA;
                        bArr2[j2] = (byte) (bArr2[j2] ^ dstBytes[nextBlockEnd2 + j2]);
                        srcBytes[nextBlockEnd2 + j2] = (byte) (dstBytes[nextBlockEnd2 + j2] ^ state.tag[j2]);
                    }
                    state.bytesOut += 128;
                    multiplyH(state, state.keyA);
                    incrementCounter(state);
                    System.arraycopy(state.keyB, 0, state.tag, 0, 16);
                    AesEngine.encryptBlock(state.tag, state.table, state.position);
                    nextBlockEnd2 += 16;
                }
            }
        }
        // Leftover bytes use the current keystream block from offset. A new block is made only
        // when another byte needs it, so offset can end at 16.
        while (nextBlockEnd2 < srcBytes.length) {
            if (state.offset == 16) {
                state.bytesOut += 128;
                multiplyH(state, state.keyA);
                incrementCounter(state);
                System.arraycopy(state.keyB, 0, state.tag, 0, 16);
                AesEngine.encryptBlock(state.tag, state.table, state.position);
                state.offset = 0;
            }
            if (isEncrypting) {
                dstBytes[nextBlockEnd2] = (byte) (srcBytes[nextBlockEnd2] ^ state.tag[state.offset]);
            } else {
                srcBytes[nextBlockEnd2] = (byte) (dstBytes[nextBlockEnd2] ^ state.tag[state.offset]);
            }
            byte[] bArr3 = state.keyA;
            int i4 = state.offset;
            bArr3[i4] = (byte) (bArr3[i4] ^ dstBytes[nextBlockEnd2]);
            state.offset = i4 + 1;
            nextBlockEnd2++;
        }
    }

    /**
     * Resets the phase state and builds the 4-bit GHASH tables from H, the encryption of a zero
     * block. Each table entry is the multiple of H for one nibble value: counters keeps its first
     * 8 bytes and blockIndexes its last 8.
     */
    public static void initGcm(StreamState state) {
        state.keyA = new byte[16];
        state.keyB = new byte[16];
        state.iv = new byte[16];
        state.tag = new byte[16];
        state.offset = 0;
        state.length = 0;
        state.open = true;
        state.bytesIn = 0;
        state.bytesOut = 0;
        state.blockIndexes = new long[16];
        state.counters = new long[16];
        state.buffer = null;
        state.mark = -1;
        byte[] h = new byte[16];
        AesEngine.encryptBlock(h, state.table, state.position);
        long h0 = readInt64(h, 0);
        long h1 = readInt64(h, 4);
        long h2 = readInt64(h, 8);
        long h3 = readInt64(h, 12);
        // vh holds bytes 0 to 7 of H and vl holds bytes 8 to 15; entry 8 is H itself.
        long vh = (h0 << 32) | h1;
        long vl = (h2 << 32) | h3;
        state.blockIndexes[8] = vl;
        state.counters[8] = vh;
        // Successive halvings of H, reduced by the GCM polynomial
        for (int j = 4; j > 0; j >>>= 1) {
            // Shifting right one bit across both halves multiplies by x in GCM bit order. A 1
            // shifted out of the last bit is reduced by XORing 0xE1 into the top byte. This fills
            // entries 4, 2 and 1.
            long t = (1 & vl) * -520093696L;
            vl = (vl >>> 1) | (vh << 63);
            vh = (vh >>> 1) ^ (t << 32);
            state.blockIndexes[j] = vl;
            state.counters[j] = vh;
        }
        // The other entries are XOR sums of those four, because the multiplication is linear:
        // entry 3 is entry 1 ^ entry 2, and entry 13 is entry 5 ^ entry 8.
        for (int j3 = 2; j3 <= 8; j3 *= 2) {
            long vh2 = state.blockIndexes[j3];
            long vl2 = state.counters[j3];
            for (int k = 0; k < j3; k++) {
                state.blockIndexes[j3 + k] = state.blockIndexes[k] ^ vh2;
                state.counters[j3 + k] = state.counters[k] ^ vl2;
            }
        }
    }

    /**
     * Phase 0 only. Collects nonce bytes in state.tag, folding each full 16 bytes into keyA and
     * counting 128 bits for it, so that updateMac can turn the nonce into the initial counter.
     */
    public static void absorbAad(StreamState state, byte[] srcBytes) throws LicenseException {
        if (state.length != 0) {
            throw new LicenseException(IntFormatter.formatInts3(0, 13, 35));
        }
        if (state.offset < 0 || state.offset >= 16) {
            throw new LicenseException(IntFormatter.formatInts3(13, 18, 35));
        }
        if (srcBytes == null) {
            srcBytes = new byte[0];
        }
        // open remains true only while the nonce fits in 12 bytes, the one case updateMac uses
        // directly.
        if (state.offset + srcBytes.length > 12) {
            state.open = false;
        }
        int nextBlockEnd = 0;
        int nextBlockLength2 = 0;
        if (state.offset == 0) {
            nextBlockEnd = 0;
            while (nextBlockEnd < (srcBytes.length & -16)) {
                for (int i = 0; i < 16; i++) {
                    byte[] bArr = state.keyA;
                    int i2 = i;
                    bArr[i2] = (byte) (bArr[i2] ^ srcBytes[nextBlockEnd + i]);
                }
                multiplyH(state, state.keyA);
                state.bytesIn += 128;
                nextBlockEnd += 16;
            }
            nextBlockLength2 = 0 + nextBlockEnd;
        }
        while (nextBlockEnd < srcBytes.length) {
            byte[] bArr2 = state.tag;
            int i3 = state.offset;
            bArr2[i3] = srcBytes[nextBlockLength2];
            nextBlockLength2++;
            state.offset = i3 + 1;
            if (state.offset == 16) {
                for (int i4 = 0; i4 < 16; i4++) {
                    byte[] bArr3 = state.keyA;
                    int i5 = i4;
                    bArr3[i5] = (byte) (bArr3[i5] ^ state.tag[i4]);
                }
                multiplyH(state, state.keyA);
                state.offset = 0;
                state.bytesIn += 128;
            }
            nextBlockEnd++;
        }
    }

    /**
     * Multiplies the 16-byte block in dst by H in place using the 4-bit tables. It walks the
     * nibbles from the end, low then high nibble of each byte, from byte 15 down to byte 0. Each
     * step shifts the 128-bit accumulator right four bits, reduces the bits shifted out through
     * REDUCTION_TABLE, and XORs in the table entry for the nibble.
     */
    public static void multiplyH(StreamState state, byte[] dst) {
        // Byte 15's low nibble seeds the accumulator directly, so this step has no shift. For
        // dst[15] = 0x3A, entry 10 is loaded first, then entry 3 after one shift.
        int i = dst[15] & 15;
        long vh = state.blockIndexes[i];
        long vl = state.counters[i];
        for (int i2 = 15; i2 >= 0; i2--) {
            int lo = dst[i2] & 15;
            int hi = (dst[i2] & 255) >>> 4;
            if (i2 != 15) {
                // Here vl carries the first 8 bytes and vh the last 8, and the four bits leaving
                // vh feed the reduction.
                long vlNext = (vl >>> 4) ^ (REDUCTION_TABLE[((int) vh) & 15] << 48);
                vh = ((vl << 60) | (vh >>> 4)) ^ state.blockIndexes[lo];
                vl = vlNext ^ state.counters[lo];
            }
            int rem = ((int) vh) & 15;
            long vhShifted = (vh >>> 4) | (vl << 60);
            long vlShifted = (vl >>> 4) ^ (REDUCTION_TABLE[rem] << 48);
            vh = vhShifted ^ state.blockIndexes[hi];
            vl = vlShifted ^ state.counters[hi];
        }
        writeInt32((int) (vl >>> 32), dst, 0);
        writeInt32((int) vl, dst, 4);
        writeInt32((int) (vh >>> 32), dst, 8);
        writeInt32((int) vh, dst, 12);
    }
}
