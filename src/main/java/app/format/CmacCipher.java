/*
 * Encrypts or decrypts with AES in an XTS-style tweaked mode. The key is split in half: the first
 * half keys the data blocks, and the second half encrypts a little-endian sector counter to form
 * the tweak. Each 16-byte block is XORed with the tweak before and after the block cipher, and the
 * tweak is multiplied by x after every block. Tweak and counter persist across calls, so
 * consecutive process calls continue one stream. finish handles a trailing partial block by
 * ciphertext stealing.
 */
package app.format;

import app.format2.AddressUtils;

public class CmacCipher implements Transform {

    public long sectorCounter;
    public int[] roundKeys = new int[64];
    public int rounds = 10;
    public boolean s_Encrypt;
    public int[] encryptKeys = null;
    public byte[] tweak = null;
    public byte[] block = null;
    public int s_Interval = 512;

    public CmacCipher(byte[] key, boolean encrypt) {
        this.s_Encrypt = encrypt;
        int half = key.length / 2;
        this.encryptKeys = new int[64];
        int[] scratch = new int[64];
        this.block = new byte[16];
        // The argument order decides whether roundKeys receives the encrypting or the decrypting
        // schedule. The returned round count is also used for the tweak.
        this.rounds = this.s_Encrypt ? AesEngine.expandKey(key, 0, half, this.roundKeys, scratch) : AesEngine.expandKey(key, 0, half, scratch, this.roundKeys);
        // The tweak key is always an encryption schedule, because the tweak is encrypted in both
        // directions.
        AesEngine.expandKey(key, half, half, this.encryptKeys, scratch);
    }

    public final void updateTweak() {
        // Recomputes the tweak from scratch, as AES of the sector counter under the second key
        // half, which drops any multiplications done so far.
        ByteUtil.writeLongLE(this.sectorCounter, this.tweak, 0, 16);
        AesEngine.encryptBlock(this.tweak, this.encryptKeys, this.rounds);
    }

    /** Processes whole blocks; a trailing partial block is handled by ciphertext stealing when allowed. */
    public final void processBlocks(byte[] input, int inOffset, int length, byte[] output, int outOffset, boolean allowPartial) {
        try {
            if (length == 0) {
                return;
            }
            if (length < 16) {
                throw new LicenseException(AddressUtils.decodeString("", 0, 14, 117));
            }
            // With a partial tail, the last full block is held back for stealing. For example,
            // length 40 gives blockCount 1 and remainder 8: 16 bytes go through the loop, then 16
            // + 8 through the tail.
            int blockCount = length / 16;
            int remainder = length % 16;
            if (!allowPartial && remainder > 0) {
                throw new LicenseException(AddressUtils.decodeString("", 14, 14, 59));
            }
            if (remainder != 0) {
                blockCount--;
            }
            // The tweak is created only once, from the current sectorCounter, on the first call.
            if (this.tweak == null) {
                this.tweak = new byte[16];
                updateTweak();
            }
            int blockIndex = 0;
            for (; blockIndex < blockCount && length > 0; length -= 16, blockIndex++) {
                System.arraycopy(input, inOffset, this.block, 0, 16);
                inOffset += 16;
                // A new sector starts every s_Interval / 16 blocks (32 with the default 512). The
                // block count restarts at 0 on each call.
                if (blockIndex % (this.s_Interval / 16) == 0 && blockIndex != 0) {
                    this.sectorCounter++;
                    updateTweak();
                }
                for (int k = 0; k < 16; k++) {
                    this.block[k] ^= this.tweak[k];
                }
                cryptBlock();
                for (int k = 0; k < 16; k++) {
                    this.block[k] ^= this.tweak[k];
                }
                multiplyTweak();
                System.arraycopy(this.block, 0, output, outOffset, 16);
                outOffset += 16;
            }
            // If a call ends exactly on a sector boundary, the next sector's tweak is prepared for
            // the following call.
            if (blockIndex % (this.s_Interval / 16) == 0 && blockIndex != 0) {
                this.sectorCounter++;
                updateTweak();
            }
            if (remainder > 0) {
                byte[] savedTweak = new byte[16];
                // Stealing uses the two tweaks in opposite order. Decryption runs the last full
                // block with the next tweak and the combined block with the saved current one;
                // encryption does the reverse.
                if (!this.s_Encrypt) {
                    System.arraycopy(this.tweak, 0, savedTweak, 0, 16);
                    multiplyTweak();
                }
                System.arraycopy(input, inOffset, this.block, 0, 16);
                int tailOffset = inOffset + 16;
                for (int k = 0; k < 16; k++) {
                    this.block[k] ^= this.tweak[k];
                }
                cryptBlock();
                for (int k = 0; k < 16; k++) {
                    this.block[k] ^= this.tweak[k];
                }
                if (this.s_Encrypt) {
                    multiplyTweak();
                }
                byte[] tail = new byte[remainder];
                System.arraycopy(this.block, 0, tail, 0, remainder);
                // The combined block is the input tail plus the unused high bytes of the first
                // result. It is written first, followed by the first remainder bytes of that
                // result.
                System.arraycopy(input, tailOffset, this.block, 0, remainder);
                if (!this.s_Encrypt) {
                    System.arraycopy(savedTweak, 0, this.tweak, 0, 16);
                }
                for (int k = 0; k < 16; k++) {
                    this.block[k] ^= this.tweak[k];
                }
                cryptBlock();
                for (int k = 0; k < 16; k++) {
                    this.block[k] ^= this.tweak[k];
                }
                System.arraycopy(this.block, 0, output, outOffset, 16);
                System.arraycopy(tail, 0, output, outOffset + 16, remainder);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void cryptBlock() {
        if (this.s_Encrypt) {
            AesEngine.encryptBlock(this.block, this.roundKeys, this.rounds);
        } else {
            AesEngine.decryptBlock(this.block, this.roundKeys, this.rounds);
        }
    }

    /** Multiplies the tweak by x in GF(2^128), little-endian byte order. */
    public final void multiplyTweak() {
        int i = 0;
        byte carry = 0;
        byte previousCarry = 0;
        while (i < 16) {
            byte[] tweak = this.tweak;
            carry = (byte) ((tweak[i] >> 7) & 1);
            tweak[i] = (byte) (((tweak[i] << 1) + previousCarry) & 0xff);
            i++;
            previousCarry = carry;
        }
        // For example, if only the top bit of byte 15 is set, the shift clears it and the carry
        // folds back, so byte 0 becomes 0x87.
        if (carry != 0) {
            this.tweak[0] ^= 0x87;
        }
    }

    @Override
    public boolean hasTag() {
        return true;
    }

    @Override
    public byte[] finish(byte[] input, int offset, int length) {
        byte[] output = new byte[length];
        processBlocks(input, offset, length, output, 0, true);
        return output;
    }

    @Override
    public int process(byte[] input, int offset, int length, byte[] output, int outOffset) {
        // Only whole blocks are consumed. For example, 40 bytes gives 32 processed and 8 left for
        // the caller to resubmit.
        int processed = length / 16 * 16;
        processBlocks(input, offset, processed, output, outOffset, false);
        return processed;
    }

    /**
     * Rethrows any Throwable, checked or not, without wrapping. The RuntimeException return type
     * lets callers write throw in front of the call.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
