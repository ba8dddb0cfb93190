/*
 * Encrypts or decrypts one message with a ChaCha20 keystream and authenticates it with a Poly1305
 * one-time key, in the usual AEAD layout: the key comes from the first keystream block, the AAD
 * and the data are each zero-padded to 16 bytes, and both byte lengths follow. Callers set the
 * key, nonce, AAD, tag and direction through initialize or resetStream, then call decrypt, which
 * handles both directions. Within decrypt, processData keys the hasher and ciphers the data;
 * decrypt then pads, appends the lengths, finishes the hash, and either checks the tag or stores
 * it. The phase field gates that sequence.
 */
package app.format;

public class AuthenticatedCipher {
    // Processing phases
    private static final int PHASE_IDLE = 0;       // neither processed
    private static final int PHASE_AAD = 1;        // AAD processed, data pending
    private static final int PHASE_COMPLETE = 2;   // both processed, ready to finalize

    public ChaChaState chachaState = new ChaChaState();
    /**
     * The hasher whose acc, r, h, buffer and bufLen fields decrypt and processData read and write
     * directly. Both engines are reset and rekeyed for each message.
     */
    public BlockHasher polyState = new BlockHasher();
    /**
     * processData moves this from IDLE to AAD to COMPLETE. A successful decrypt sets it back to
     * IDLE, so the next processData call rekeys.
     */
    public int phase = PHASE_IDLE;
    /**
     * Running count of data bytes passed to processData since the last rekey. It goes into the
     * length block as a byte count.
     */
    public long dataLength = 0;
    public boolean encrypting = true;         // encrypt vs decrypt
    /**
     * Holds the expected tag when decrypting and receives the computed tag when encrypting.
     */
    public byte[] tag = new byte[16];
    /**
     * Only tagBits/8 bytes of the 16-byte computed tag are copied out when encrypting: 128 gives
     * 16 bytes, 96 gives 12.
     */
    public int tagBits = 128;                 // default tag size bits
    public byte[] aad = null;
    public byte[] nonce = null;
    public byte[] key = null;
    /**
     * Passed to chachaState.init as the starting counter, so the one-time Poly1305 key comes from
     * the block at this counter.
     */
    public long sequence = 0;
    /**
     * When true, neither the AAD nor the data is zero-padded, and the length block is not hashed.
     */
    public boolean noPadding = false;

    /**
     * Replaces the nonce, AAD and tag settings for a new message but keeps the key, sequence and
     * direction. Both engines are cleared and phase returns to idle, so the next processData call
     * rekeys.
     */
    public void resetStream(byte[] nonceKey, byte[] streamId, byte[] maskKey, int maskBits) {
        this.nonce = nonceKey;
        this.aad = streamId;
        this.tag = maskKey;
        this.tagBits = maskBits;
        this.chachaState.reset();
        this.polyState.reset();
        this.dataLength = 0;
        this.phase = PHASE_IDLE;
    }

    public AuthenticatedCipher() {
        super();
        this.chachaState.reset();
        this.polyState.reset();
        this.phase = PHASE_IDLE;
        this.dataLength = 0;
        this.encrypting = true;
        this.tag = new byte[16];
        this.tagBits = 128;
        this.aad = null;
        this.nonce = null;
        this.key = null;
        this.sequence = 0;
        this.noPadding = false;
    }

    /**
     * Sets every per-message input at once and clears both engines and dataLength. It leaves phase
     * as it is, and processData rekeys only when phase is not COMPLETE.
     */
    public void initialize(byte[] encKey, byte[] nonce, byte[] aad, byte[] tag, int tagBits, long sequence, boolean encrypt) {
        this.key = encKey;
        this.nonce = nonce;
        this.aad = aad;
        this.tag = tag;
        this.tagBits = tagBits;
        this.sequence = sequence;
        this.encrypting = encrypt;
        this.chachaState.reset();
        this.polyState.reset();
        this.dataLength = 0;
    }

    /**
     * Runs one whole message in either direction, chosen by the encrypting field. It ciphers and
     * hashes data[offset, offset+len), finishes the tag, and returns the transformed copy. Every
     * failure, checked or not, leaves through sneakyThrow as the original Throwable.
     */
    public byte[] decrypt(byte[] data, int offset, int len) {
        try {
            byte[] expectedTag = this.tag;
            boolean encrypt = this.encrypting;

            // Validate bounds
            if (offset + len > data.length) {
                // Only the upper end of the range is checked here.
                throw new Exception(IntTripleFormatter.formatTriple07(18, 58, 65));
            }

            // Work on a copy of the input range
            byte[] workBuf = new byte[len];
            // Works on a copy because processData ciphers in place; the caller's array stays
            // unchanged.
            System.arraycopy(data, offset, workBuf, 0, len);
            byte[] result = processData(workBuf, encrypt);

            if (this.phase != PHASE_COMPLETE) {
                throw new LicenseException(IntTripleFormatter.formatTriple07(76, 17, 27));
            }

            // ── Build the length block if needed ──
            if (!this.noPadding) {
                // Pad the data portion to a 16-byte boundary
                int dataMod16 = (int) (this.dataLength % 16);
                // Pads the data to a 16-byte boundary. For example, 37 data bytes leave 37 % 16 =
                // 5, so 16 - 5 = 11 zero bytes are hashed.
                if (dataMod16 > 0) {
                    byte[] partialPad = new byte[16 - dataMod16];
                    this.polyState.update(partialPad, 0, partialPad.length);
                }

                // Write AAD length (8 bytes little-endian)
                long aadLengthVal = this.aad.length;
                // aad must be non-null here. Its byte length is hashed first, then the data
                // length, each as 8 little-endian bytes, which together form one 16-byte block.
                byte[] lenBlock = new byte[8];
                writeLengthBlock(lenBlock, aadLengthVal);
                this.polyState.update(lenBlock, 0, lenBlock.length);

                // Write data length (8 bytes little-endian)
                writeLengthBlock(lenBlock, this.dataLength);
                this.polyState.update(lenBlock, 0, lenBlock.length);
            }

            // ── Finalize the Poly1305 hash ──
            BlockHasher poly = this.polyState;

            // Process any partial block before finalizing
            int[] productTmp = new int[5];
            // A short block left in the hasher's buffer is closed with a single 1 byte and
            // zero-filled to 16 bytes before it is processed.
            if (poly.bufLen > 0) {
                poly.buffer[poly.bufLen++] = 1;
                for (int n = poly.bufLen; n < 16; n++) {
                    poly.buffer[n] = 0;
                }
                poly.processBlocks(poly.buffer, 16, 0, 0, poly);
            }

            // Compute acc + 5 for the final reduction
            long version = (poly.acc[0] & 0xFFFFFFFFL) + 5L;
            productTmp[0] = (int) version;

            version = (poly.acc[1] & 0xFFFFFFFFL) + (version >> 32);
            productTmp[1] = (int) version;

            version = (poly.acc[2] & 0xFFFFFFFFL) + (version >> 32);
            productTmp[2] = (int) version;

            version = (poly.acc[3] & 0xFFFFFFFFL) + (version >> 32);
            productTmp[3] = (int) version;

            productTmp[4] = poly.acc[4] + (int) (version >> 32);

            // Constant-time reduction: mask = 0 - (product[4] >> 2)
            int mask = 0 - (productTmp[4] >> 2);
            // The top limb shifted right by 2 becomes 1 once acc + 5 reaches 2^130, which makes
            // mask all ones. The low 128 bits of acc + 5 then replace acc, which equals acc minus
            // (2^130 - 5). For example, acc = 2^130 - 3 gives acc + 5 = 2^130 + 2, so the result
            // is 2. Otherwise mask is 0 and acc is kept; no branch is taken either way.
            productTmp[0] &= mask;
            productTmp[1] &= mask;
            productTmp[2] &= mask;
            productTmp[3] &= mask;
            int invMask = ~mask;
            poly.acc[0] &= invMask;
            poly.acc[0] |= productTmp[0];
            poly.acc[1] &= invMask;
            poly.acc[1] |= productTmp[1];
            poly.acc[2] &= invMask;
            poly.acc[2] |= productTmp[2];
            poly.acc[3] &= invMask;
            poly.acc[3] |= productTmp[3];

            // Add the second key half to the low 4 words of acc
            long carry = poly.acc[0] & 0xFFFFFFFFL;
            // Adds h, the second 16 bytes of the one-time key, modulo 2^128: the carry out of the
            // fourth word is dropped.
            carry += poly.h[0] & 0xFFFFFFFFL;
            poly.acc[0] = (int) carry;

            carry = (poly.acc[1] & 0xFFFFFFFFL) + (carry >> 32);
            carry += poly.h[1] & 0xFFFFFFFFL;
            poly.acc[1] = (int) carry;

            carry = (poly.acc[2] & 0xFFFFFFFFL) + (carry >> 32);
            carry += poly.h[2] & 0xFFFFFFFFL;
            poly.acc[2] = (int) carry;

            carry = (poly.acc[3] & 0xFFFFFFFFL) + (carry >> 32);
            carry += poly.h[3] & 0xFFFFFFFFL;
            poly.acc[3] = (int) carry;

            // Write 4 little-endian 32-bit words (acc[0..3])
            int wordIdx = 0;
            // Serializes acc[0..3] as little-endian words into the 16-byte tag.
            byte[] finalTag = new byte[16];
            for (int n = 0; n < 16; n += 4, wordIdx++) {
                finalTag[n] = (byte) (poly.acc[wordIdx] & 0xFF);
                finalTag[n + 1] = (byte) ((poly.acc[wordIdx] >> 8) & 0xFF);
                finalTag[n + 2] = (byte) ((poly.acc[wordIdx] >> 16) & 0xFF);
                finalTag[n + 3] = (byte) ((poly.acc[wordIdx] >> 24) & 0xFF);
            }
            poly.tag = finalTag;
            this.polyState.tag = finalTag;  // set tag

            // ── Tag verification ──
            if (!encrypt) {
                // Decryption mode: verify the computed tag against expected
                if (expectedTag == null || expectedTag.length == 0) {
                    // Decryption cannot finish without a non-empty expected tag.
                    throw new LicenseException(IntTripleFormatter.formatTriple07(93, 15, 102));
                }
                byte[] computedTag = this.polyState.getTag();
                // A mismatch raises CryptoException 2001, and the transformed data is then not
                // returned.
                if (!ByteUtil.bytesEqual(expectedTag, computedTag)) {
                    throw new CryptoException(2001, IntTripleFormatter.formatTriple07(108, 38, 63));
                }
            } else {
                // Encryption mode: ensure tag buffer is large enough, then copy
                if (this.tag == null) {
                    this.tag = new byte[this.tagBits / 8];
                }
                // this.tag must hold at least tagBits/8 bytes. A null tag was allocated with
                // exactly that size just above.
                byte[] computedTag = this.polyState.getTag();
                System.arraycopy(computedTag, 0, this.tag, 0, this.tagBits / 8);
            }

            // Back to idle, so the next message rekeys the cipher and hasher.
            this.phase = PHASE_IDLE;
            return result;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Rekeys whenever phase is not COMPLETE, then ciphers the data in place and hashes the
     * ciphertext. It returns the same array it ciphered, or a new empty array when given null.
     */
    public final byte[] processData(byte[] data, boolean encrypting) throws LicenseException {
        // ── Phase 0: Initialize ──
        if (this.phase != PHASE_COMPLETE) {
            byte[] rawKey = this.key;
            byte[] counterBlock = this.nonce;
            long counter = this.sequence;
            // One 64-byte ChaCha block supplies the one-time key: bytes 0-15 become r, bytes 16-31
            // become h, and bytes 32-63 are not used.
            byte[] poly1305Key = new byte[64];

            this.chachaState.init(rawKey, counterBlock, counter);

            // Generate 64-byte keystream (one-block ChaCha20)
            this.chachaState.process(poly1305Key);

            // Extract Poly1305 key: r = first 16 bytes, clamp
            BlockHasher poly = this.polyState;
            poly.loadWords(poly1305Key, 0, 16, poly.r);

            // h = next 16 bytes
            poly.loadWords(poly1305Key, 16, 16, poly.h);

            int[] rv = poly.r;
            // Clamps r with the Poly1305 masks. The top 4 bits of each word are cleared, and so
            // are the low 2 bits of words 1 to 3.
            rv[0] &= 0x0FFFFFFF;
            rv[1] &= 0x0FFFFFFC;
            rv[2] &= 0x0FFFFFFC;
            rv[3] &= 0x0FFFFFFC;

            this.phase = PHASE_IDLE;

            // Hash the AAD
            int aadRemainder = this.aad.length % 16;  // saved for pad check
            // aad must be non-null. For example, a 20-byte AAD leaves remainder 4, so 12 zero
            // bytes follow it.
            this.polyState.update(this.aad, 0, this.aad.length);
            if (aadRemainder > 0 && !this.noPadding) {
                byte[] aadPad = new byte[16 - aadRemainder];
                this.polyState.update(aadPad, 0, aadPad.length);
            }

            this.phase = PHASE_AAD;
        }

        // Advance phase from AAD to data
        if (this.phase == PHASE_AAD) {
            this.phase = PHASE_AAD + 1;
        }

        if (this.phase != PHASE_COMPLETE) {
            throw new LicenseException(IntTripleFormatter.formatTriple07(0, 18, 117));
        }

        // ── Data interlace ──
        if (data == null) {
            data = new byte[0];
        }

        this.dataLength += data.length;

        // Interleave: when encrypting, cipher first then hash; when decrypting, hash first then cipher
        if (encrypting) {
            // Either order hashes the ciphertext. Encrypting hashes the cipher's output;
            // decrypting hashes the input before the cipher changes it.
            this.chachaState.process(data);
            this.polyState.update(data, 0, data.length);
        } else {
            this.polyState.update(data, 0, data.length);
            this.chachaState.process(data);
        }
        return data;
    }

    /**
     * Stores the low 32 bits in bytes 0-3 and the high 32 bits in bytes 4-7, least significant
     * byte first. For example, 300 gives 2C 01 00 00 00 00 00 00.
     */
    public static void writeLengthBlock(byte[] aadLenBlock, long aadLengthVal) {
        long value = aadLengthVal;
        int hi = (int) (value >> 32);
        if (aadLenBlock == null || aadLenBlock.length < 8) {
            aadLenBlock = new byte[8];
        }
        for (int n = 0; n < 4; n++) {
            aadLenBlock[n] = (byte) (value >> (n * 8));
        }
        for (int n = 0; n < 4; n++) {
            aadLenBlock[n + 4] = (byte) (hi >> (n * 8));
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast always throws. The RuntimeException return type lets callers write
        // throw sneakyThrow(t), so the compiler sees that path end.
        throw (T) thrown;
    }
}
