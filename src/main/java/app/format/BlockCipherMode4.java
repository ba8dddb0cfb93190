/*
 * Inverse (decrypting) counterpart of BlockCipherMode over BlockCipherMode3: advanceBlock
 * transforms inputBuffer in place and cipherBlock forwards to it. CBC decrypts each block and XORs
 * it with the previous ciphertext. The CFB variants still encipher the register and feed back the
 * received ciphertext, so they mirror the forward class byte for byte. finishPadded decrypts
 * aligned data through processMode and strips the padding, and finishCts reverses ciphertext
 * stealing using the same head and tail arithmetic as the forward class.
 */
package app.format;

/**
 * Block mode of the inverse (decrypting) direction: the subclass's advanceBlock runs the inverse
 * cipher on the working block (inputBuffer) in place, and the forward one in modes 3, 4 and 6.
 * Modes and padding are numbered as in BlockCipherMode; finish removes the padding.
 */
public abstract class BlockCipherMode4 extends BlockCipherMode3 {

    public BlockCipherMode4(byte[] iv, int blockSize, int ivSize, int mode, int padding, int feedbackBits) {
        super(iv, blockSize, ivSize, mode, padding, feedbackBits);
    }

    public abstract void advanceBlock() throws LicenseException;

    @Override
    public final void cipherBlock() throws LicenseException {
        advanceBlock();
    }

    /** Re-keys an authenticated mode; plain modes have nothing to do. */
    public void init(byte[] nonce, byte[] aad, byte[] tag, int tagBits) {
    }

    @Override
    public void processCbc(byte[] input, int inOff, int inLen, byte[] output, int outOff) throws LicenseException {
        byte[] chain = chainRegister();
        // The ciphertext is copied aside before advanceBlock overwrites inputBuffer, because it
        // becomes the chaining value for the next block even when input and output are the same
        // array.
        byte[] cipherText = new byte[this.blockSize];
        for (int i = 0; i + this.blockSize <= inLen; i += this.blockSize) {
            System.arraycopy(input, inOff + i, cipherText, 0, this.blockSize);
            System.arraycopy(cipherText, 0, this.inputBuffer, 0, this.blockSize);
            advanceBlock();
            for (int k = 0; k < this.blockSize; k++) {
                output[outOff + i + k] = (byte) (this.inputBuffer[k] ^ chain[k]);
            }
            // The chain is updated only after the XOR, because the XOR still needs the previous
            // ciphertext.
            System.arraycopy(cipherText, 0, chain, 0, this.blockSize);
        }
    }

    @Override
    public void processCfb(byte[] input, int inOff, int inLen, byte[] output, int outOff) throws LicenseException {
        for (int i = 0; i < inLen; i++) {
            if (this.offset == 0) {
                this.stream = encryptRegister();
            }
            // Feedback uses the received ciphertext byte, so the register evolves exactly as it
            // did during encryption.
            byte c = input[inOff + i];
            output[outOff + i] = (byte) (c ^ this.stream[this.offset]);
            this.register[this.offset] = c;
            this.offset = (this.offset + 1) % this.blockSize;
        }
    }

    @Override
    public void processCfb8(byte[] input, int inOff, int inLen, byte[] output, int outOff) throws LicenseException {
        for (int i = 0; i < inLen; i++) {
            byte c = input[inOff + i];
            output[outOff + i] = (byte) (c ^ encryptRegister()[0]);
            System.arraycopy(this.register, 1, this.register, 0, this.blockSize - 1);
            this.register[this.blockSize - 1] = c;
        }
    }

    /** Processes the last data of modes 1 and 2 and removes its padding. */
    @Override
    public byte[] finishPadded(byte[] input, int inOff, int inLen) throws LicenseException {
        byte[] output = new byte[inLen];
        // Padded or unpadded, the input to modes 1 and 2 must be whole blocks. Anything else is
        // refused before it is decrypted.
        if (inLen % this.blockSize != 0) {
            throw new CryptoException("data is not a multiple of the block size");
        }
        processMode(input, inOff, inLen, output, 0);
        int keep = inLen;
        if (this.subMode == 3) {
            // Zero padding strips trailing zero bytes, but only within the last block, so at most
            // blockSize bytes are removed. Plaintext that itself ends in zero bytes is shortened
            // too.
            while (keep > inLen - this.blockSize && keep > 0 && output[keep - 1] == 0) {
                keep--;
            }
        } else if (this.subMode == 2 || this.subMode == 4 || this.subMode == 5) {
            // For PKCS#5, X9.23 and ISO 10126 the last byte is the pad length. With blockSize 8 it
            // must be 1 to 8, and empty input gives 0, which is refused.
            int padLength = inLen > 0 ? output[inLen - 1] & 0xFF : 0;
            boolean bad = padLength < 1 || padLength > this.blockSize;
            // Only PKCS#5 checks that every pad byte equals the length. X9.23 and ISO 10126 rely
            // on the last byte alone.
            for (int i = inLen - padLength; !bad && this.subMode == 2 && i < inLen; i++) {
                bad = output[i] != (byte) padLength;
            }
            if (bad) {
                throw new CryptoException("bad padding");
            }
            keep = inLen - padLength;
        }
        // When nothing was stripped, the decrypted array is returned as it is, with no copy.
        if (keep == inLen) {
            return output;
        }
        byte[] result = new byte[keep];
        System.arraycopy(output, 0, result, 0, keep);
        return result;
    }

    // Undoes CBC-CS3: decrypts the stolen block first to recover the cut ciphertext
    @Override
    public final byte[] finishCts(byte[] data, byte[] output) throws LicenseException {
        int total = data.length;
        // tail and head are computed as in the forward finishCts: total 20 with blockSize 8 gives
        // tail 4 and head 8.
        int tail = total - (total - 1) / this.blockSize * this.blockSize;
        int head = total - tail - this.blockSize;
        // Plain CBC over the leading full blocks leaves the chain at the last of them, which is
        // what the final call chains on.
        processCbc(data, 0, head, output, 0);
        // The second-to-last ciphertext slot holds the encrypted padded last block. Decrypting it
        // raw gives the last plaintext XOR the stolen ciphertext, and past tail (where the
        // plaintext was zero) the stolen ciphertext's cut-off bytes themselves.
        System.arraycopy(data, head, this.inputBuffer, 0, this.blockSize);
        advanceBlock();
        byte[] previous = new byte[this.blockSize];
        System.arraycopy(data, head + this.blockSize, previous, 0, tail);
        // Rebuilds the full stolen ciphertext: its first tail bytes were sent last, and the rest
        // come from the decrypted block past tail.
        System.arraycopy(this.inputBuffer, tail, previous, tail, this.blockSize - tail);
        // The last plaintext is the decrypted block XOR the stolen ciphertext, over tail bytes
        // only.
        for (int k = 0; k < tail; k++) {
            output[head + this.blockSize + k] = (byte) (this.inputBuffer[k] ^ previous[k]);
        }
        // The rebuilt block is decrypted in CBC order into the second-to-last plaintext slot.
        processCbc(previous, 0, this.blockSize, output, head);
        return output;
    }
}
