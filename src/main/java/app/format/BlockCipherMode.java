/*
 * Forward (encrypting) chaining and padding built on BlockCipherMode3. A subclass supplies
 * processBlock, which enciphers inputBuffer in place, and the final cipherBlock simply calls it.
 * processCbc, processCfb and processCfb8 keep their running state in the inherited chain register,
 * register, stream and offset fields, so one message can arrive over several calls. finishPadded
 * pads the last data and passes it to processMode. finishCts encrypts with ciphertext stealing by
 * calling processCbc twice and swapping the last two blocks.
 */
package app.format;

/**
 * Block mode of the forward (encrypting) direction: the subclass's processBlock runs the forward
 * cipher on the working block (inputBuffer) in place; this class chains the blocks per mode
 * (1 CBC, 2 ECB, 3 OFB, 4 CFB, 5 CBC with ciphertext stealing, 6 CTR) and pads per subMode
 * (1 none, 2 PKCS#5, 3 zeros, 4 ANSI X9.23, 5 ISO 10126).
 */
public abstract class BlockCipherMode extends BlockCipherMode3 {

    public BlockCipherMode(byte[] iv, int blockSize, int ivSize, int mode, int padding, int feedbackBits) {
        super(iv, blockSize, ivSize, mode, padding, feedbackBits);
    }

    /**
     * Must encipher exactly blockSize bytes of inputBuffer in place, because every chaining method
     * below reads its result from there.
     */
    public abstract void processBlock() throws LicenseException;

    @Override
    public final void cipherBlock() throws LicenseException {
        processBlock();
    }

    /** Re-keys an authenticated mode; plain modes have nothing to do. */
    public void prepareKey(byte[] nonce, byte[] aad, int tagBits) {
    }

    @Override
    public void processCbc(byte[] input, int inOff, int inLen, byte[] output, int outOff) throws LicenseException {
        // Each ciphertext block is copied back into chain before the next block is XORed with it,
        // so block n is chained on block n-1.
        byte[] chain = chainRegister();
        // Only whole blocks are processed. A trailing partial block is left alone: with blockSize
        // 8 and inLen 20, only bytes 0 to 15 are handled.
        for (int i = 0; i + this.blockSize <= inLen; i += this.blockSize) {
            for (int k = 0; k < this.blockSize; k++) {
                this.inputBuffer[k] = (byte) (input[inOff + i + k] ^ chain[k]);
            }
            processBlock();
            System.arraycopy(this.inputBuffer, 0, chain, 0, this.blockSize);
            System.arraycopy(this.inputBuffer, 0, output, outOff + i, this.blockSize);
        }
    }

    @Override
    public void processCfb(byte[] input, int inOff, int inLen, byte[] output, int outOff) throws LicenseException {
        for (int i = 0; i < inLen; i++) {
            // A new keystream block is made only when offset wraps to 0, so calls whose lengths
            // are not a multiple of the block size carry on mid-block.
            if (this.offset == 0) {
                this.stream = encryptRegister();
            }
            byte c = (byte) (input[inOff + i] ^ this.stream[this.offset]);
            output[outOff + i] = c;
            // The ciphertext byte, not the plaintext, goes back into register at the same
            // position, and the next encryptRegister enciphers that register. This feedback is
            // what makes it CFB rather than OFB.
            this.register[this.offset] = c;
            this.offset = (this.offset + 1) % this.blockSize;
        }
    }

    @Override
    public void processCfb8(byte[] input, int inOff, int inLen, byte[] output, int outOff) throws LicenseException {
        for (int i = 0; i < inLen; i++) {
            // The whole register is enciphered for every byte and only its first byte is used, so
            // this costs one block operation per byte of data.
            byte c = (byte) (input[inOff + i] ^ encryptRegister()[0]);
            // The register shifts left by one byte and the new ciphertext byte goes on the end,
            // ready for the next byte's encryption.
            System.arraycopy(this.register, 1, this.register, 0, this.blockSize - 1);
            this.register[this.blockSize - 1] = c;
            output[outOff + i] = c;
        }
    }

    /** Pads the last data of modes 1 and 2 and processes it. */
    @Override
    public byte[] finishPadded(byte[] input, int inOff, int inLen) throws LicenseException {
        // With blockSize 8, inLen 13 gives rest 5 and padLength 3. inLen 16 gives rest 0 and
        // padLength 8, which adds a whole extra block.
        int rest = inLen % this.blockSize;
        int padLength = this.blockSize - rest;
        // Zero padding (3) adds nothing to data that is already block-aligned. subMode 1, or any
        // value outside 2 to 5, adds no padding at all.
        if (this.subMode == 3 && rest == 0 || this.subMode != 2 && this.subMode != 3 && this.subMode != 4 && this.subMode != 5) {
            padLength = 0;
        }
        // This can only fail when padLength is 0, that is, unaligned data with no padding or with
        // an unknown subMode.
        if ((inLen + padLength) % this.blockSize != 0) {
            throw new CryptoException("data is not a multiple of the block size");
        }
        byte[] data = new byte[inLen + padLength];
        System.arraycopy(input, inOff, data, 0, inLen);
        // ISO 10126: the whole array is filled with random bytes and then the data is copied back
        // over the front, which leaves random filler in the pad area.
        if (this.subMode == 5) {
            new java.security.SecureRandom().nextBytes(data);
            System.arraycopy(input, inOff, data, 0, inLen);
        }
        for (int i = inLen; i < data.length; i++) {
            if (this.subMode == 2) {
                data[i] = (byte) padLength;
            } else if (this.subMode == 3 || this.subMode == 4) {
                data[i] = 0;
            }
        }
        // X9.23 and ISO 10126 keep the pad length in the last byte. For zero or random filler,
        // that byte alone says how much the decryptor strips.
        if (padLength > 0 && (this.subMode == 4 || this.subMode == 5)) {
            data[data.length - 1] = (byte) padLength;
        }
        byte[] output = new byte[data.length];
        processMode(data, 0, data.length, output, 0);
        return output;
    }

    // CBC-CS3: the last two blocks change places and the last one is cut to the data's length
    @Override
    public final byte[] finishCts(byte[] data, byte[] output) throws LicenseException {
        int total = data.length;
        // tail is the length of the last, possibly partial, block, from 1 to blockSize. With
        // blockSize 8, total 20 gives 20 - 16 = 4, and total 16 gives 16 - 8 = 8.
        int tail = total - (total - 1) / this.blockSize * this.blockSize;
        // head is the number of bytes before the last two blocks: 20 - 4 - 8 = 8. The data must be
        // longer than one block, or head is negative.
        int head = total - tail - this.blockSize;
        // Encrypts everything up to and including the second-to-last block, so that block's
        // ciphertext sits at output[head].
        processCbc(data, 0, head + this.blockSize, output, 0);
        // A zeroed block receives the last tail bytes, so the final partial block is padded with
        // zeros before it is encrypted.
        byte[] last = new byte[this.blockSize];
        System.arraycopy(data, head + this.blockSize, last, 0, tail);
        byte[] stolen = new byte[this.blockSize];
        // Saves the second-to-last ciphertext before the next call overwrites its slot in output.
        System.arraycopy(output, head, stolen, 0, this.blockSize);
        // The padded last block, chained on the saved ciphertext, is encrypted into the
        // second-to-last slot. The saved block, cut to tail bytes, then becomes the final one.
        // This is the CS3 swap.
        processCbc(last, 0, this.blockSize, output, head);
        System.arraycopy(stolen, 0, output, head + this.blockSize, tail);
        return output;
    }
}
