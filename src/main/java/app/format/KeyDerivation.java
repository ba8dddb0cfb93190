/*
 * Derives a key from a password and the secret field with a memory-hard scheme built on a hash
 * engine obtained through CryptoUtils. derive hashes all parameters and inputs into a seed and
 * fills the first two 1024-byte blocks of each lane from it. Then, for each pass and each of four
 * slices, it rewrites blocks by mixing the previous block with a pseudo-randomly chosen reference
 * block through mixBlock. The last blocks of all lanes are XORed together and hashed down to
 * outputLength bytes. The cost fields must be set first; parallelism must be nonzero and secret
 * non-null.
 */
package app.format;

public class KeyDerivation {
    public int variant = 0;
    public int iterations = 0;
    public int memoryBlocks = 0;
    public int parallelism = 0;
    public int outputLength = 80;
    public byte[] secret = null;

    // Little-endian; each byte is masked before it is combined.
    public final int readInt32(byte[] bArr, int i) {
        // The top byte needs no mask, because shifting it left by 24 pushes its sign-extension
        // bits out of the int.
        return (bArr[i + 0] & 0xff) | ((bArr[i + 1] & 0xff) << 8) | ((bArr[i + 2] & 0xff) << 16) | (bArr[i + 3] << 24);
    }

    /**
     * Unsigned rotate right.
     */
    public final long rotateRight64(long j, int i) {
        // Masking to 0..63 keeps both shifts in range; a rotation of 0 shifts each way by 0 and
        // returns the input.
        int i2 = i & 63;
        return (j >>> (i2 << 0)) | (j << (((-i2) << 0) & 63));
    }

    public final HashEngine setOutputLength(HashEngine hashEngine, int i) {
        // Resets the engine, caps its digest length at 64 bytes, and starts the input with the
        // full requested length as 4 little-endian bytes, so 1024 is fed as 00 04 00 00 even
        // though each hash yields at most 64 bytes.
        hashEngine.reset();
        int i2 = i;
        if (i2 > 64) {
            i2 = 64;
        }
        if (hashEngine.digestLength != i2) {
            hashEngine.digestLength = i2;
            hashEngine.reset();
        }
        hashEngine.update(toLeBytes(i), 0, 4);
        return hashEngine;
    }

    /**
     * The engine must already be finished. While more than 64 bytes remain, the first 32 bytes of
     * each 64-byte output are kept and the whole output is rehashed for the next step; 1024 bytes
     * come out as 30 chunks of 32 (960 bytes) plus a final 64.
     */
    public final HashEngine squeezeInto(HashEngine hashEngine, int i, byte[] bArr, int i2) {
        while (i > 64) {
            byte[] outputBytes = CryptoUtils.getOutputBytes(hashEngine);
            System.arraycopy(outputBytes, 0, bArr, i2, 32);
            int i3 = i2 + 32;
            int i4 = i - 32;
            hashEngine.reset();
            int i5 = i4;
            if (i5 > 64) {
                i5 = 64;
            }
            if (hashEngine.digestLength != i5) {
                hashEngine.digestLength = i5;
                hashEngine.reset();
            }
            // Feeding the previous 64-byte output produces the next output at the new digest
            // length.
            hashEngine.finish(outputBytes, 0, 64);
            i2 = i3;
            i = i4;
        }
        System.arraycopy(CryptoUtils.getOutputBytes(hashEngine), 0, bArr, i2, i);
        return hashEngine;
    }

    public final void writeInt64(byte[] bArr, int i, long j) {
        bArr[i + 0] = (byte) j;
        bArr[i + 1] = (byte) (j >> 8);
        bArr[i + 2] = (byte) (j >> 16);
        bArr[i + 3] = (byte) (j >> 24);
        bArr[i + 4] = (byte) (j >> 32);
        bArr[i + 5] = (byte) (j >> 40);
        bArr[i + 6] = (byte) (j >> 48);
        bArr[i + 7] = (byte) (j >> 56);
    }

    public final void mixBlock(byte[] bArr, int i, byte[] bArr2, int i2, byte[] bArr3, int i3) {
        byte[] bArr4 = bArr;
        // jArr holds X xor Y, jArr2 its row-mixed form, and jArr3 the column-mixed result.
        long[] jArr = new long[128];
        long[] jArr2 = new long[128];
        long[] jArr3 = new long[128];
        int i4 = 0;
        for (int i5 = 0; i5 < 128; i5++) {
            jArr[i5] = readInt64(bArr2, i2 + (i5 * 8)) ^ readInt64(bArr3, i3 + (i5 * 8));
        }
        // Rows are 16 consecutive words; columns take word pairs that are 16 words apart.
        for (int i6 = 0; i6 < 8; i6++) {
            roundMix(jArr2, i6 * 16, 2, jArr, i6 * 16, 2);
        }
        for (int i7 = 0; i7 < 8; i7++) {
            roundMix(jArr3, i7 * 2, 16, jArr2, i7 * 2, 16);
        }
        // The result is XORed into the destination rather than replacing it, so a block rewritten
        // in a later pass keeps its earlier content mixed in. Because all input is read into jArr
        // first, the destination may also be one of the inputs.
        while (i4 < 128) {
            int i8 = (i4 * 8) + i;
            writeInt64(bArr4, i8, readInt64(bArr4, i8) ^ (jArr[i4] ^ jArr3[i4]));
            i4++;
        }
    }

    public final void quarterMix(long[] jArr, int i, int i2, int i3, int i4) {
        // Each addition adds both words plus twice the product of their low 32 bits, and the
        // XOR-rotations use 32, 24, 16 and 63 in turn.
        jArr[i] = jArr[i] + (2 * (jArr[i] & 4294967295L) * (jArr[i2] & 4294967295L)) + jArr[i2];
        jArr[i4] = rotateRight64(jArr[i4] ^ jArr[i], 32);
        jArr[i3] = jArr[i3] + (2 * (jArr[i3] & 4294967295L) * (jArr[i4] & 4294967295L)) + jArr[i4];
        jArr[i2] = rotateRight64(jArr[i2] ^ jArr[i3], 24);
        jArr[i] = jArr[i] + (2 * (jArr[i] & 4294967295L) * (jArr[i2] & 4294967295L)) + jArr[i2];
        jArr[i4] = rotateRight64(jArr[i4] ^ jArr[i], 16);
        jArr[i3] = jArr[i3] + (2 * (jArr[i3] & 4294967295L) * (jArr[i4] & 4294967295L)) + jArr[i4];
        jArr[i2] = rotateRight64(jArr[i2] ^ jArr[i3], 63);
    }

    public final void roundMix(long[] jArr, int i, int i2, long[] jArr2, int i3, int i4) {
        // Copies eight word pairs from the source at stride i4 into the destination at stride i2,
        // then mixes the four columns and four diagonals of that 16-word state.
        for (int i5 = 0; i5 < 8; i5++) {
            int i6 = (i2 * i5) + i;
            int i7 = (i5 * i4) + i3;
            jArr[i6] = jArr2[i7];
            jArr[i6 + 1] = jArr2[i7 + 1];
        }
        int i8 = (0 * i2) + i + 0;
        int i9 = (2 * i2) + i + 0;
        int i10 = (4 * i2) + i + 0;
        int i11 = (6 * i2) + i + 0;
        quarterMix(jArr, i8, i9, i10, i11);
        int i12 = 1 + i8;
        int i13 = 1 + i9;
        int i14 = 1 + i10;
        int i15 = 1 + i11;
        quarterMix(jArr, i12, i13, i14, i15);
        int i16 = (i2 * 1) + i + 0;
        int i17 = i + (i2 * 3) + 0;
        int i18 = i + (i2 * 5) + 0;
        int i19 = i + (i2 * 7) + 0;
        quarterMix(jArr, i16, i17, i18, i19);
        int i20 = 1 + i16;
        int i21 = 1 + i17;
        int i22 = 1 + i18;
        int i23 = 1 + i19;
        quarterMix(jArr, i20, i21, i22, i23);
        // These four calls mix the diagonals.
        quarterMix(jArr, i8, i13, i18, i23);
        quarterMix(jArr, i12, i17, i22, i11);
        quarterMix(jArr, i16, i21, i10, i15);
        quarterMix(jArr, i20, i9, i14, i19);
    }

    public final byte[] toLeBytes(int i) {
        return new byte[]{(byte) i, (byte) (i >> 8), (byte) (i >> 16), (byte) (i >> 24)};
    }

    public byte[] derive(byte[] bArr, int i, int i2) {
        int i3;
        int i4;
        KeyDerivation keyDerivation = this;
        // The seed hash takes parallelism, output length, memory, iterations, the constant 19 and
        // the variant, each as 4 little-endian bytes. It then takes the password with its length,
        // the secret with its length, and two zero lengths.
        HashEngine hashEngine = (HashEngine) CryptoUtils.getEngine(ResourceResolver.decodeName(22, 7, 122));
        hashEngine.update(keyDerivation.toLeBytes(keyDerivation.parallelism), 0, 4);
        hashEngine.update(keyDerivation.toLeBytes(keyDerivation.outputLength), 0, 4);
        hashEngine.update(keyDerivation.toLeBytes(keyDerivation.memoryBlocks), 0, 4);
        hashEngine.update(keyDerivation.toLeBytes(keyDerivation.iterations), 0, 4);
        hashEngine.update(keyDerivation.toLeBytes(19), 0, 4);
        hashEngine.update(keyDerivation.toLeBytes(keyDerivation.variant), 0, 4);
        hashEngine.update(keyDerivation.toLeBytes(i2), 0, 4);
        hashEngine.update(bArr, i, i2);
        hashEngine.update(keyDerivation.toLeBytes(keyDerivation.secret.length), 0, 4);
        hashEngine.process(keyDerivation.secret, 0, keyDerivation.secret.length, (byte[]) null, 0);
        hashEngine.update(keyDerivation.toLeBytes(0), 0, 4);
        hashEngine.finish(keyDerivation.toLeBytes(0), 0, 4);
        byte[] bArr2 = hashEngine.result;
        // Memory is split into parallelism lanes of four slices each, and integer division drops
        // any remainder: memoryBlocks 4100 with parallelism 4 gives segmentLength 256 and 1024
        // blocks per lane, 4 MiB in all.
        int segmentLength = keyDerivation.memoryBlocks / (keyDerivation.parallelism * 4);
        int i5 = segmentLength * 4;
        // Block j of lane l lives at byte offset (parallelism * j + l) * 1024, so the blocks of
        // one column sit next to each other.
        byte[] bArr3 = new byte[(keyDerivation.parallelism * 1024 * i5)];
        for (int i6 = 0; i6 < keyDerivation.parallelism; i6++) {
            // Block 0 of each lane is the 1024-byte hash of the seed followed by 0 and the lane
            // number; the next loop fills block 1 the same way, using 1.
            keyDerivation.setOutputLength(hashEngine, 1024);
            hashEngine.process(bArr2, 0, 64, (byte[]) null, 0);
            hashEngine.update(keyDerivation.toLeBytes(0), 0, 4);
            hashEngine.finish(keyDerivation.toLeBytes(i6), 0, 4);
            keyDerivation.squeezeInto(hashEngine, 1024, bArr3, i6 * 1024);
        }
        for (int i7 = 0; i7 < keyDerivation.parallelism; i7++) {
            keyDerivation.setOutputLength(hashEngine, 1024);
            hashEngine.process(bArr2, 0, 64, (byte[]) null, 0);
            hashEngine.update(keyDerivation.toLeBytes(1), 0, 4);
            hashEngine.finish(keyDerivation.toLeBytes(i7), 0, 4);
            keyDerivation.squeezeInto(hashEngine, 1024, bArr3, (keyDerivation.parallelism + i7) * 1024);
        }
        // A nonzero i8 takes reference indices from the previous block's first two words. Variant
        // 0 does so throughout, variant 2 does so from slice 2 of the first pass on, and other
        // variants always use generated address blocks.
        int i8 = keyDerivation.variant == 0 ? 1 : 0;
        byte[] bArr4 = new byte[1024];
        // Blocks 0 and 1 already hold seed output, so only the first slice of the first pass
        // starts at column 2, and i9 is cleared after it.
        int i9 = 2;
        for (int i10 = 0; i10 < keyDerivation.iterations; i10++) {
            for (int i11 = 0; i11 < 4; i11++) {
                if (i10 == 0 && i11 == 2 && keyDerivation.variant == 2) {
                    i8 = 1;
                }
                for (int i12 = 0; i12 < keyDerivation.parallelism; i12++) {
                    for (int i13 = i9; i13 < segmentLength; i13++) {
                        int i14 = (i11 * segmentLength) + i13;
                        // The previous block wraps to the lane's last column when column 0 is
                        // rewritten in a later pass.
                        int i15 = i14 == 0 ? i5 - 1 : i14 - 1;
                        if (i8 != 0) {
                            i3 = keyDerivation.readInt32(bArr3, ((keyDerivation.parallelism * i15) + i12) * 1024);
                            i4 = keyDerivation.readInt32(bArr3, (((keyDerivation.parallelism * i15) + i12) * 1024) + 4);
                        } else {
                            // One address block yields 128 pairs of 32-bit words, so it is rebuilt
                            // at each segment start and every 128 columns. Its input holds pass,
                            // lane, slice, total blocks, iterations, variant and a counter; at
                            // column 130 the counter is 2 and that column's pair sits at bytes 16
                            // to 23.
                            if (i13 == i9 || (i13 % 128) == 0) {
                                byte[] bArr5 = new byte[1024];
                                long j = (long) i12;
                                keyDerivation.writeInt64(bArr5, 0, i10);
                                keyDerivation.writeInt64(bArr5, 8, j);
                                keyDerivation.writeInt64(bArr5, 16, i11);
                                keyDerivation.writeInt64(bArr5, 24, (long) (segmentLength * 4 * keyDerivation.parallelism));
                                keyDerivation.writeInt64(bArr5, 32, (long) keyDerivation.iterations);
                                keyDerivation.writeInt64(bArr5, 40, (long) keyDerivation.variant);
                                keyDerivation.writeInt64(bArr5, 48, ((long) (i13 / 128)) + 1);
                                byte[] bArr7 = new byte[1024];
                                // Mixing a zero block with the input, and then again with that
                                // result, gives the address block.
                                keyDerivation.mixBlock(bArr7, 0, bArr7, 0, bArr5, 0);
                                bArr4 = new byte[1024];
                                keyDerivation.mixBlock(bArr4, 0, bArr4, 0, bArr7, 0);
                            }
                            i3 = keyDerivation.readInt32(bArr4, (i13 % 128) * 8);
                            i4 = keyDerivation.readInt32(bArr4, ((i13 % 128) * 8) + 4);
                        }
                        // The reference lane is the block's own lane during the first slice of the
                        // first pass; otherwise it is the second word, taken unsigned, modulo
                        // parallelism.
                        int i16 = ((i10 == 0 && i11 == 0) ? i12 : (int) ((i4 & 0xFFFFFFFFL) % keyDerivation.parallelism));
                        // In later passes the reference window starts at the slice after the
                        // current one; in the first pass it starts at column 0.
                        int i17 = i10 == 0 ? 0 : ((i11 + 1) % 4) * segmentLength;
                        int i18 = i11 * segmentLength;
                        if (i16 == i12) {
                            i18 = i15;
                        } else if (i13 == 0) {
                            i18 = ((i18 + i5) - 1) % i5;
                        }
                        // i19 is the window size from i17 to i18, wrapped modulo the lane length.
                        int i19 = ((i18 + i5) - i17) % i5;
                        // Squaring the unsigned first word, keeping the high 32 bits and scaling
                        // by i19 biases the choice toward recent blocks. A word of 0 picks the
                        // newest block, i17 + i19 - 1, and 0xFFFFFFFF picks i17. The unsigned
                        // square fits in 64 bits, so >>> reads its high half correctly.
                        long j2 = i3 & 0xFFFFFFFFL;
                        int i20 = ((i19 - 1) - ((int) ((((long) i19) * ((j2 * j2) >>> 32)) >>> 32)) + i17) % i5;
                        // The current block receives the mix of its previous block and the
                        // reference block, XORed into what it already held.
                        mixBlock(bArr3, ((keyDerivation.parallelism * i14) + i12) * 1024, bArr3, ((keyDerivation.parallelism * i15) + i12) * 1024, bArr3, ((keyDerivation.parallelism * i20) + i16) * 1024);
                    }
                }
                i9 = 0;
            }
        }
        byte[] bArr8 = new byte[1024];
        // Starts from lane 0's last block and XORs in the last block of every other lane; i20 and
        // i22 advance together, so the XOR happens in place.
        System.arraycopy(bArr3, keyDerivation.parallelism * (i5 - 1) * 1024, bArr8, 0, 1024);
        for (int i18 = 1; i18 < keyDerivation.parallelism; i18++) {
            int i19 = ((keyDerivation.parallelism * (i5 - 1)) + i18) * 1024;
            int i20 = 0;
            int i21 = 1024;
            int i22 = 0;
            while (i21 >= 16) {
                int i23 = i21 - 16;
                int i24 = 0;
                while (i24 < 16) {
                    bArr8[i22] = (byte) (bArr8[i20] ^ bArr3[i19]);
                    i24++;
                    i22++;
                    i20++;
                    i19++;
                }
                i21 = i23;
            }
        }
        // The combined block is hashed to outputLength bytes, and outputs longer than 64 bytes go
        // through squeezeInto's chaining.
        byte[] bArr9 = new byte[keyDerivation.outputLength];
        keyDerivation.setOutputLength(hashEngine, keyDerivation.outputLength);
        hashEngine.finish(bArr8, 0, 1024);
        keyDerivation.squeezeInto(hashEngine, keyDerivation.outputLength, bArr9, 0);
        return bArr9;
    }

    // Little-endian; each byte is masked before it is combined.
    public final long readInt64(byte[] bArr, int i) {
        // The top byte needs no mask, because shifting it left by 56 pushes its sign-extension
        // bits out of the long.
        return (((long) (bArr[i + 0] & 0xff)) << 0) | (((long) (bArr[i + 1] & 0xff)) << 8) | (((long) (bArr[i + 2] & 0xff)) << 16) | (((long) (bArr[i + 3] & 0xff)) << 24) | (((long) (bArr[i + 4] & 0xff)) << 32) | (((long) (bArr[i + 5] & 0xff)) << 40) | (((long) (bArr[i + 6] & 0xff)) << 48) | (((long) bArr[i + 7]) << 56);
    }
}
