/*
 * Encrypts and decrypts a payload held in a ContextState under one of two authenticated schemes
 * chosen by state.primary: a GCM path and a CBC-plus-tag path. Encryption optionally compresses
 * the plaintext, serializes associated data from state.primary, fills or checks the IV in
 * state.second, and stores the ciphertext in state.third and the tag in state.fourth. Decryption
 * reads these fields back, verifies the tag, and then decompresses under the same setting.
 * checkParams runs first in both directions. putLong, firstHalf, secondHalf and computeTag serve
 * the CBC path, which splits the key into a tag half and a cipher half.
 */
package app.format;

import app.format2.AddressUtils;

/**
 * AEAD (Authenticated Encryption with Associated Data) transforms.
 */
public class AeadCipher extends Base {

    /**
     * Encrypts plaintext using an authenticated-encryption scheme.
     *
     * @param key    symmetric key
     * @param plain  plaintext input
     * @param state  parameter set; receives IV, ciphertext and tag
     */
    public void encrypt(byte[] key, byte[] plain, ContextState state) {

        // Passing true skips the presence checks on state.first through state.fourth, since those
        // are outputs here; only the key length against state.primary.keyLength() is enforced.
        checkParams(key, state, true);

        String compression = state.primary.getCompression();
        // Compression runs before encryption, so the ciphertext covers the compressed bytes, and
        // decrypt undoes it after verification; any non-empty value other than StringTable.TEXT is
        // rejected.
        if (!ByteUtil.isEmpty(compression)) {
            if (compression.equals(StringTable.TEXT)) {
                ZlibStream deflater = new ZlibStream(null, new Object());
                deflater.mode = ZlibStream.MODE_RAW;
                deflater.input = plain;
                // keepOutput is on only for this call so flushOutput copies the compressed bytes
                // into history, which is cleared first so older bytes are not mixed in;
                // flushOutput(true) closes the compressor, so all output is present before history
                // is read.
                try {
                    deflater.keepOutput = true;
                    deflater.history.reset();
                    deflater.flushOutput(true);
                } finally {
                    deflater.keepOutput = false;
                }
                plain = deflater.history.toByteArray();
            } else {
                throw new CryptoException(102,
                        IntTripleFormatter.formatTriple06(609, 34, 52));
            }
        }

        // The associated data is serialized once and used both as the GCM AAD and as the first
        // input to the CBC path tag.
        TextBuffer encoded = new TextBuffer();
        state.primary.writeAssociatedData(encoded);

        // GCM takes a 12-byte IV and the other path a 16-byte IV.
        int expectedIvLen;
        if (state.primary.isGcm()) {
            expectedIvLen = 12;
        } else {
            expectedIvLen = 16;
        }

        // A caller-supplied IV must have exactly the expected length; an empty one is filled with
        // that many random bytes, so state.second ends up holding the IV that was used.
        if (state.second.length() > 0) {
            if (expectedIvLen != state.second.length()) {
                throw new CryptoException(117,
                        IntTripleFormatter.formatTriple06(0, 11, 112));
            }
        } else {
            AddressUtils.appendRandomBytes(state.second, expectedIvLen);
        }

        if (state.primary.isGcm()) {
            CryptoCipher cipher = new CryptoCipher(this, this);
            cipher.cipherType = 6;
            cipher.resetState();
            cipher.cipherBuffer.setBytes(key);
            cipher.setIv(state.second.toBytes());
            cipher.setAad(encoded.toBytes());
            // 16 bytes expressed in bits, giving a 128-bit tag.
            cipher.tagBits = 16 * 8;
            cipher.setInputData(plain);
            cipher.encrypt();
            state.third.setBytes(cipher.getOutput());
            // The finished tag is read from cipher.aadBuffer, and decrypt loads the received tag
            // into that same buffer, so both directions must keep using it.
            state.fourth.setBytes(cipher.aadBuffer.toBytes());
        } else if (state.primary.isCbcHmac()) {
            // The key must be 32, 48 or 64 bytes; the tag length equals half the key, so a 48-byte
            // key gives two 24-byte halves and a 24-byte tag.
            int keyLen = key.length;
            if (!(keyLen == 32 || keyLen == 48 || keyLen == 64)) {
                throw new CryptoException(106,
                        IntTripleFormatter.formatTriple06(535, 17, 20));
            }
            int tagLen = keyLen / 2;

            byte[] iv = state.second.toBytes();
            byte[] aadLen = new byte[8];
            // The AAD length is stored as a 64-bit big-endian bit count: 5 bytes of associated
            // data become 40, written as seven zero bytes followed by 0x28.
            putLong(8 * encoded.length(), aadLen, 0);
            // The first half keys the tag and the second half keys the block cipher.
            byte[] k1 = firstHalf(key);
            byte[] k2 = secondHalf(key);

            CryptoCipher cipher = new CryptoCipher(null, new Object());
            cipher.subMode = 0;
            cipher.cipherType = 0;
            cipher.setIv(iv);
            cipher.resetState();
            cipher.cipherBuffer.setBytes(k2);
            cipher.resetState();
            cipher.inputData.setBytes(plain);
            cipher.encrypt();
            byte[] ciphertext = cipher.getOutput();

            byte[] aadBytes = encoded.toBytes();
            // The tag covers the associated data, IV, ciphertext and AAD length in that order, so
            // it authenticates the IV and the ciphertext rather than the plaintext.
            byte[] tag = computeTag(k1, aadBytes, iv, ciphertext, aadLen, tagLen);
            state.fourth.setFromBytes(tag, tagLen);
            state.third.setBytes(ciphertext);
        } else {
            throw new CryptoException(103,
                    IntTripleFormatter.formatTriple06(11, 33, 66));
        }
    }

    /**
     * Decrypts ciphertext and verifies the authentication tag.
     *
     * @param key   symmetric key
     * @param state parameter set
     * @return plaintext bytes
     */
    public byte[] decrypt(byte[] key, ContextState state) {

        TextBuffer encoded = new TextBuffer();

        // Passing false requires the IV, ciphertext and tag to be present and applies the
        // state.primary rules for state.first before the key length check.
        checkParams(key, state, false);
        state.primary.writeAssociatedData(encoded);

        byte[] transformed;

        if (state.primary.isGcm()) {
            // Any exception from the GCM steps is rethrown as error 115 with the cause text
            // appended.
            try {
                CryptoCipher cipher = new CryptoCipher(this, this);

                cipher.cipherType = 6;

                cipher.resetState();

                cipher.cipherBuffer.setBytes(key);

                cipher.setIv(state.second.toBytes());
                cipher.setAad(encoded.toBytes());
                // The received tag goes into aadBuffer, the same buffer encrypt read the tag from.
                cipher.aadBuffer.setBytes(state.fourth.toBytes());
                cipher.setInputData(state.third.toBytes());
                cipher.decrypt();

                transformed = cipher.getOutput();
            } catch (Exception e) {
                throw new CryptoException(115,
                        IntTripleFormatter.formatTriple06(44, 18, 34) + CryptoException.describeCause(e));
            }
        } else if (state.primary.isCbcHmac()) {
            byte[] iv = state.second.toBytes();
            byte[] cipherData = state.third.toBytes();
            byte[] authTag = state.fourth.toBytes();

            int keyLen = key.length;
            // Same key rule as encrypt: 32, 48 or 64 bytes, with a tag of half that length.
            if (!(keyLen == 32 || keyLen == 48 || keyLen == 64)) {
                throw new CryptoException(106, IntTripleFormatter.formatTriple06(552, 17, 81));
            }
            int tagLen = keyLen / 2;

            byte[] k1 = firstHalf(key);
            byte[] k2 = secondHalf(key);

            byte[] aadLen = new byte[8];
            putLong(8 * encoded.length(), aadLen, 0);

            CryptoCipher cipher = new CryptoCipher(null, new Object());
            cipher.subMode = 0;
            cipher.cipherType = 0;
            cipher.resetState();
            cipher.outBuffer.setBytes(iv);
            cipher.resetState();
            cipher.cipherBuffer.setBytes(k2);
            cipher.resetState();
            cipher.inputData.setBytes(cipherData);

            // A decryption failure only clears integrityOk instead of throwing, so the tag is
            // still computed and the failure surfaces as the same error as a wrong tag.
            boolean integrityOk = false;
            try {
                cipher.decrypt();
                integrityOk = true;
            } catch (CryptoException e) {
            }

            // A tag of the wrong length fails, while the loop below still compares the overlapping
            // bytes.
            if (authTag.length != tagLen) {
                integrityOk = false;
            }

            byte[] aadBytes = encoded.toBytes();

            // The expected tag is computed over the received ciphertext, not the decrypted output,
            // matching how encrypt built it.
            byte[] expectedTag = computeTag(k1, aadBytes, iv, cipherData, aadLen, tagLen);

            // Every byte is compared with no early exit, and any difference clears the flag.
            for (int i = 0; i < tagLen && i < authTag.length; i++) {
                if (expectedTag[i] != authTag[i]) {
                    integrityOk = false;
                }
            }

            if (!integrityOk) {
                throw new CryptoException(115,
                        IntTripleFormatter.formatTriple06(569, 40, 53));
            }

            // Output is taken only after both decryption and tag check have passed.
            transformed = cipher.getOutput();

        } else {
            throw new CryptoException(103,
                    IntTripleFormatter.formatTriple06(62, 33, 70));
        }

        String compression = state.primary.getCompression();
        // Decompression mirrors encrypt's compression setting; the inflated bytes are gathered
        // from history, and keepOutput is restored in the finally block.
        if (compression.length() > 0) {
            if (compression.equals(StringTable.TEXT)) {
                try {
                    ZlibStream inflater = new ZlibStream(null, new Object());
                    inflater.mode = ZlibStream.MODE_RAW;
                    inflater.input = transformed;
                    try {
                        inflater.keepOutput = true;
                        inflater.history.reset();
                        inflater.processInput();
                    } finally {
                        inflater.keepOutput = false;
                    }
                    transformed = inflater.history.toByteArray();
                } catch (CryptoException e) {
                    throw new CryptoException(102,
                            IntTripleFormatter.formatTriple06(677, 30, 21) + e.getMessage());
                }

            } else {
                throw new CryptoException(102,
                        IntTripleFormatter.formatTriple06(643, 34, 53));
            }
        }

        return transformed;
    }

    /** Verifies AEAD parameters */
    public final void checkParams(byte[] bs, ContextState state, boolean validated) {
        // Presence checks apply only when validated is false, as on decrypt: state.first must be
        // empty when forbidsFirst() holds and non-empty unless allowsEmptyFirst() holds, and
        // state.second, third and fourth must each be non-empty.
        if (!validated) {
            if (state.primary.forbidsFirst()) {
                if (state.first.length() > 0) {
                    throw new CryptoException(101,
                            IntTripleFormatter.formatTriple06(95, 102, 9));
                }
            } else if (!state.primary.allowsEmptyFirst()) {
                if (state.first.length() <= 0) {
                    throw new CryptoException(101,
                            IntTripleFormatter.formatTriple06(197, 66, 46));
                }
            }

            if (state.second.length() <= 0) {
                throw new CryptoException(101,
                        IntTripleFormatter.formatTriple06(263, 55, 65));
            }

            if (state.third.length() <= 0) {
                throw new CryptoException(101,
                        IntTripleFormatter.formatTriple06(318, 64, 126));
            }

            if (state.fourth.length() <= 0) {
                throw new CryptoException(101,
                        IntTripleFormatter.formatTriple06(382, 71, 37));
            }
        }

        // A null key, or one whose length differs from state.primary.keyLength(), is rejected in
        // both directions.
        if (bs == null || state.primary.keyLength() != bs.length) {
            throw new CryptoException(101,
                    IntTripleFormatter.formatTriple06(453, 82, 106));
        }
    }

    /**
     * Writes value as 8 big-endian bytes starting at index, filling from the last byte, so 300
     * ends as 0x01 0x2C; needs index + 8 to be no more than bs.length.
     */
    public static void putLong(long value, byte[] bs, int index) {
        for (int i = 7; i >= 0; i--) {
            bs[index + i] = (byte) (value & 0xffL);
            value >>>= 8;
        }
    }

    /**
     * Callers here pass 32, 48 or 64-byte keys, so each half is 16, 24 or 32 bytes.
     */
    public static byte[] firstHalf(byte[] bs) {
        byte[] firstHalf = new byte[bs.length / 2];
        System.arraycopy(bs, 0, firstHalf, 0, firstHalf.length);
        return firstHalf;
    }

    /**
     * Copies the bytes starting at bs.length / 2, the part firstHalf leaves out.
     */
    public static byte[] secondHalf(byte[] bs) {
        byte[] secondHalf = new byte[bs.length / 2];
        System.arraycopy(bs, bs.length / 2, secondHalf, 0, secondHalf.length);
        return secondHalf;
    }

    /** Computes AEAD tag */
    public static byte[] computeTag(byte[] key, byte[] aad,
                                    byte[] iv, byte[] cipherData,
                                    byte[] aadLen, int tagLen) {
        // The tag length picks the decoder mode: 16 gives 13, 24 gives 14, and anything else (32
        // on the CBC path) gives 15.
        StreamDecoder decoder = new StreamDecoder(null, new Object());
        int mode;
        if (tagLen == 16) {
            mode = 13;
        } else if (tagLen == 24) {
            mode = 14;
        } else {
            mode = 15;
        }
        decoder.setMode(mode);
        decoder.closeInput = false;
        decoder.keyBuffer.setBytes(key);

        // The four inputs are fed in order to one decoder; only the last call, passed true,
        // returns the value used as the tag.
        decoder.transform(aad, false);
        decoder.transform(iv, false);
        decoder.transform(cipherData, false);

        byte[] result = decoder.transform(aadLen, true);
        return result;
    }
}
