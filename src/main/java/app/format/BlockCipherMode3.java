/*
 * Runs a block cipher supplied by a subclass through one of several chaining modes chosen by the
 * mode field, with feedbackBits picking byte-wise variants for modes 3 and 4. process trims input
 * to whole blocks where the mode needs it and dispatches through processMode, while finish handles
 * the final data, including padding and the buffered mode 5. Every cipher step goes through
 * cipherBlock, which transforms inputBuffer in place, so the mode helpers copy data into that
 * shared working block, cipher it and copy it back out. The register, keystream block, offset and
 * pending bytes persist between calls, so one stream must be fed in order through one instance.
 */
package app.format;

public abstract class BlockCipherMode3 implements Transform {

    /**
     * Bytes per cipher block; it sizes inputBuffer, the register and the pending area, and is the
     * unit process trims input to.
     */
    public int blockSize = 0;
    /**
     * Exactly 8 routes modes 3 and 4 to the one-byte-per-step variants; any other value uses
     * whole-block feedback.
     */
    public int feedbackBits = 0;
    public boolean finished = false;
    /**
     * Selects the path in processMode: 1 processCbc, 2 processEcb, 3 the OFB pair, 4 the CFB pair,
     * 5 buffered until finish, 6 processCtr.
     */
    public int mode = 2;
    /**
     * Only matters with mode 6, where a value of 1 stops process from trimming input to whole
     * blocks.
     */
    public int subMode = 1;
    /**
     * Bytes held back by mode 5 for finish; two blocks long because processBuffered keeps up to
     * two blocks.
     */
    public byte[] pending = null;
    public int pendingLength = 0;
    /**
     * Position in the current keystream block for modes 3 and 6; when it wraps to 0 the next byte
     * triggers a fresh block, and it carries over between calls so a stream can be split at any
     * byte.
     */
    public int offset = 0;
    /**
     * When set, process and finish hand the whole range to cipherBlock at once, with no mode
     * logic.
     */
    public boolean bypass = false;
    /**
     * Working block that cipherBlock reads and overwrites; processUnbuffered replaces it with an
     * array the length of its input.
     */
    public byte[] inputBuffer = null;
    /**
     * Its leading bytes also seed the register.
     */
    public byte[] key = null;
    // Keystream block of OFB, CFB and CTR, and the chaining register
    public byte[] stream = null;
    public byte[] register = null;

    // The subclass's cipher on the working block (inputBuffer), in place
    public abstract void cipherBlock() throws LicenseException;

    /**
     * Creates the register on first use from the first blockSize bytes of the key, zero-filled
     * past the key's end, or all zero with no key; later calls return the same array, so the modes
     * update it in place. Example: a 16-byte block and an 8-byte key give the key followed by
     * eight zero bytes.
     */
    public final byte[] chainRegister() {
        if (this.register == null) {
            this.register = new byte[this.blockSize];
            if (this.key != null) {
                System.arraycopy(this.key, 0, this.register, 0, Math.min(this.key.length, this.blockSize));
            }
        }
        return this.register;
    }

    // Runs cipherBlock on a copy of the register and returns the result
    public final byte[] encryptRegister() throws LicenseException {
        System.arraycopy(chainRegister(), 0, this.inputBuffer, 0, this.blockSize);
        cipherBlock();
        // A clone is returned because the next cipherBlock call overwrites inputBuffer while the
        // caller is still reading this keystream.
        return (byte[]) this.inputBuffer.clone();
    }

    /**
     * Ciphers each whole block on its own with no state carried between blocks; bytes short of a
     * full block are not written. Example: blockSize 8 and inLen 20 process bytes 0 to 15 and
     * leave the last 4.
     */
    public void processEcb(byte[] input, int inOff, int inLen, byte[] output, int outOff) throws LicenseException {
        for (int i = 0; i + this.blockSize <= inLen; i += this.blockSize) {
            System.arraycopy(input, inOff + i, this.inputBuffer, 0, this.blockSize);
            cipherBlock();
            System.arraycopy(this.inputBuffer, 0, output, outOff + i, this.blockSize);
        }
    }

    public abstract void processCbc(byte[] input, int inOff, int inLen, byte[] output, int outOff) throws LicenseException;

    /**
     * Gives the entire range to cipherBlock in one call, whatever its length; used when bypass is
     * set.
     */
    public void processUnbuffered(byte[] input, int inOff, int inLen, byte[] output, int outOff) throws LicenseException {
        this.inputBuffer = new byte[inLen];
        System.arraycopy(input, inOff, this.inputBuffer, 0, inLen);
        cipherBlock();
        System.arraycopy(this.inputBuffer, 0, output, outOff, inLen);
    }

    /**
     * XORs input with keystream blocks made by ciphering the counter held in the register; the
     * counter is incremented after each block is made, so the first block uses the register's
     * starting value.
     */
    public void processCtr(byte[] input, int inOff, int inLen, byte[] output, int outOff) throws LicenseException {
        for (int i = 0; i < inLen; i++) {
            if (this.offset == 0) {
                this.stream = encryptRegister();
                incrementCounter(this.register);
            }
            output[outOff + i] = (byte) (input[inOff + i] ^ this.stream[this.offset]);
            this.offset = (this.offset + 1) % this.blockSize;
        }
    }

    /**
     * Each keystream block becomes the next register value, so the keystream depends only on the
     * starting register and encrypting and decrypting are the same XOR.
     */
    public void processOfb(byte[] input, int inOff, int inLen, byte[] output, int outOff) throws LicenseException {
        for (int i = 0; i < inLen; i++) {
            if (this.offset == 0) {
                this.stream = encryptRegister();
                System.arraycopy(this.stream, 0, this.register, 0, this.blockSize);
            }
            output[outOff + i] = (byte) (input[inOff + i] ^ this.stream[this.offset]);
            this.offset = (this.offset + 1) % this.blockSize;
        }
    }

    public abstract void processCfb(byte[] input, int inOff, int inLen, byte[] output, int outOff) throws LicenseException;

    /**
     * Makes one keystream byte per input byte from the first byte of the ciphered register, then
     * shifts the register left one byte and appends that byte; each byte costs a full cipherBlock
     * call.
     */
    public void processOfb8(byte[] input, int inOff, int inLen, byte[] output, int outOff) throws LicenseException {
        for (int i = 0; i < inLen; i++) {
            byte k = encryptRegister()[0];
            System.arraycopy(this.register, 1, this.register, 0, this.blockSize - 1);
            this.register[this.blockSize - 1] = k;
            output[outOff + i] = (byte) (input[inOff + i] ^ k);
        }
    }

    public abstract void processCfb8(byte[] input, int inOff, int inLen, byte[] output, int outOff) throws LicenseException;

    /**
     * Adds one to the array read as a big-endian unsigned number, carrying while a byte wraps to
     * zero. Example: {0x00, 0xFF} becomes {0x01, 0x00}; all 0xFF bytes wrap to all zeros.
     */
    public void incrementCounter(byte[] counterBytes) {
        for (int i = counterBytes.length - 1; i >= 0; i--) {
            counterBytes[i] = (byte) ((counterBytes[i] + 1) & 0xFF);
            if (counterBytes[i] != 0) {
                break;
            }
        }
    }

    @Override
    public boolean hasTag() {
        return this.finished;
    }

    /**
     * The key is cloned so later changes to the caller's array can't reach the register; the
     * working block is one block long and pending two.
     */
    public BlockCipherMode3(byte[] keyData, int blockSz, int feedbackParam, int mode, int subMode, int feedbackBits) {
        this.blockSize = blockSz;
        this.feedbackBits = feedbackBits;
        this.mode = mode;
        this.subMode = subMode;
        this.key = (keyData != null) ? (byte[]) keyData.clone() : null;
        this.inputBuffer = new byte[this.blockSize];
        this.pending = new byte[this.blockSize * 2];
        this.pendingLength = 0;
        this.offset = 0;
    }

    @Override
    public int process(byte[] input, int inOff, int inLen, byte[] output, int outOff) {
        try {
            // Both bounds checks use the untrimmed inLen and throw before any output is written.
            if (inOff + inLen > input.length) {
                throw new Exception(TextFormatter.formatTripleF(0, 64, 70));
            }
            if (outOff + inLen > output.length) {
                throw new Exception(TextFormatter.formatTripleF(64, 65, 25));
            }
            if (this.bypass) {
                this.processUnbuffered(input, inOff, inLen, output, outOff);
                return inLen;
            }
            // Modes 3, 4, and 6 with subMode 1 work byte-wise; every other mode is cut to whole
            // blocks and the dropped tail is neither processed nor counted. Example: blockSize 16
            // and inLen 40 become 32.
            if (this.mode != 4 && this.mode != 3 && (this.mode != 6 || this.subMode != 1)) {
                inLen = inLen / this.blockSize * this.blockSize;
            }
            return this.processMode(input, inOff, inLen, output, outOff);
        } catch (Throwable thrown) {
            // Checked exceptions from the mode helpers leave unchanged, without wrapping.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Reports inLen as the count written, except mode 5, which reports only the bytes
     * processBuffered wrote in this call.
     */
    public int processMode(byte[] input, int inOff, int inLen, byte[] output, int outOff) throws LicenseException {
        int processed = inLen;
        if (this.mode == 2) {
            this.processEcb(input, inOff, inLen, output, outOff);
        } else if (this.mode == 1) {
            this.processCbc(input, inOff, inLen, output, outOff);
        } else if (this.mode == 3) {
            if (this.feedbackBits == 8) {
                this.processOfb8(input, inOff, inLen, output, outOff);
            } else {
                this.processOfb(input, inOff, inLen, output, outOff);
            }
        } else if (this.mode == 4) {
            if (this.feedbackBits == 8) {
                this.processCfb8(input, inOff, inLen, output, outOff);
            } else {
                this.processCfb(input, inOff, inLen, output, outOff);
            }
        } else if (this.mode == 5) {
            processed = this.processBuffered(input, inOff, inLen, output, outOff);
        } else if (this.mode == 6) {
            this.processCtr(input, inOff, inLen, output, outOff);
        }
        return processed;
    }

    /**
     * Processes the last data: modes 1 and 2 through finishPadded (padding added or removed),
     * mode 5 through finishCts (ciphertext stealing), the other modes as they are.
     */
    @Override
    public byte[] finish(byte[] input, int inOff, int inLen) {
        try {
            // Sized to the input on every path except mode 5, which replaces it with one sized to
            // the pending plus new bytes.
            byte[] output = new byte[inLen];
            if (this.bypass) {
                if (inLen > 0) {
                    this.processUnbuffered(input, inOff, inLen, output, 0);
                }
                return output;
            }
            if (this.mode == 5) {
                // The pending bytes and the input; a single whole block is plain CBC
                int total = this.pendingLength + inLen;
                byte[] data = new byte[total];
                System.arraycopy(this.pending, 0, data, 0, this.pendingLength);
                System.arraycopy(input, inOff, data, this.pendingLength, inLen);
                // pendingLength is cleared before the length check, so a too-short final call
                // still discards the held bytes.
                this.pendingLength = 0;
                if (total < this.blockSize) {
                    throw new CryptoException("data is shorter than one block");
                }
                output = new byte[total];
                if (total == this.blockSize) {
                    this.processCbc(data, 0, total, output, 0);
                    return output;
                }
                // Example: blockSize 16 with 20 bytes pending and 5 new gives 25 bytes for
                // finishCts; exactly 16 would have gone through processCbc above.
                return this.finishCts(data, output);
            }
            // Other modes take the whole final input through processMode, without the trimming
            // that process applies.
            if (this.mode != 1 && this.mode != 2) {
                this.processMode(input, inOff, inLen, output, 0);
                return output;
            }
            return this.finishPadded(input, inOff, inLen);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public abstract byte[] finishPadded(byte[] input, int inOff, int inLen) throws LicenseException;

    // Mode 5 on more than one block of data, into output of the same length
    public abstract byte[] finishCts(byte[] data, byte[] output) throws LicenseException;

    /**
     * Sends whole blocks through processCbc while more than two blocks would remain, keeping the
     * last more-than-one to two blocks in pending; when pending plus input is at most two blocks
     * nothing is written and everything is appended. Returns the bytes written.
     */
    public int processBuffered(byte[] input, int inOff, int inLen, byte[] output, int outOff) throws LicenseException {
        int totalLen = this.pendingLength + inLen;
        int bytesProcessed = 0;

        // Keep at most two blocks pending; whole blocks before them are processed
        while (totalLen - bytesProcessed > this.blockSize * 2) {
            bytesProcessed += this.blockSize;
        }
        // Example: blockSize 16, 10 pending and 40 new make 50; the loop stops at 32, so 32 bytes
        // are processed and 18 stay pending.
        int remaining = totalLen - bytesProcessed;

        if (bytesProcessed > 0) {
            byte[] combined = new byte[totalLen];
            System.arraycopy(this.pending, 0, combined, 0, this.pendingLength);
            System.arraycopy(input, inOff, combined, this.pendingLength, inLen);
            this.processCbc(combined, 0, bytesProcessed, output, outOff);
            this.pendingLength = remaining;
            System.arraycopy(combined, bytesProcessed, this.pending, 0, this.pendingLength);
        } else {
            // This fits because pending plus input is at most two blocks here, the size of
            // pending.
            System.arraycopy(input, inOff, this.pending, this.pendingLength, inLen);
            this.pendingLength += inLen;
        }
        return bytesProcessed;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // original throwable is thrown as it is; the return type only lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}
