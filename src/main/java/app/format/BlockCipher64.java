/*
 * Defines a cipher type on BlockCipherBase with a 64-bit block. Its per-block routines run three
 * keyed KeySchedule passes over two 32-bit words, key setup adjusts byte order, and separate
 * transform classes handle each direction.
 */
package app.format;

public class BlockCipher64 extends BlockCipherBase {

    public BlockCipher64() {
        // Registers one key range entry built from (128, 192, 64). The defaults are a 128-bit key,
        // a 64-bit block and a 64-bit IV.
        keyRanges = new CipherParams[]{new CipherParams(128, 192, 64)};
        this.keySize = 128;
        this.blockSize = 64;
        this.ivBits = 64;
    }

    @Override
    public Transform newEncryptor(byte[] key, byte[] iv) {
        return new TripleDesCipher(key, iv, super.mode, super.direction, super.ivBits);
    }

    @Override
    public Transform newDecryptor(byte[] key, byte[] iv) {
        // Decryption uses KeyedBlockCipher2 rather than the encryptor's class, with the same mode,
        // direction and IV width.
        return new KeyedBlockCipher2(key, iv, super.mode, super.direction, super.ivBits);
    }

    @Override
    public void setKey(byte[] rawKey) {
        super.setKey(rawKey);
        // swapByteOrder runs twice on every key and a third time on a 24-byte key.
        BlockCipherBase.swapByteOrder(super.key);
        BlockCipherBase.swapByteOrder(super.key);
        if (super.key.length == 24) {
            BlockCipherBase.swapByteOrder(super.key);
        }
    }

    public static void decryptBlock(byte[] block, int[] k1, int[] k2, int[] k3) {
        int i;
        int[] b = new int[2];
        int b2 = 0;
        int b1 = 0;
        // Reads bytes 0-7 as two little-endian ints, so the block must hold at least 8 bytes and
        // only those are rewritten. b2 is first the read index, then the assembled word, then the
        // index plus 4. The masks 0xFF00, 0xFF0000 and 0xFF000000 drop the sign extension from the
        // shifted bytes.
        while (b1 < 2) {
            int[] words = b;
            int itemp = b2 + 1;
            b2 = block[b2] & 255;
            b2 |= (block[itemp] << 8) & 65280;
            b2 |= (block[itemp + 1] << 16) & 16711680;
            words[b1] = b2 | ((block[itemp + 2] << 24) & -16777216);
            b1++;
            b2 = itemp + 3;
        }
        // These steps reverse encryptBlock's steps in the opposite order, provided mixBackward
        // inverts mixForward under the same key.
        KeySchedule.mixBackward(b, k1);
        KeySchedule.mixForward(b, k2);
        KeySchedule.mixBackward(b, k3);
        int otemp = 0;
        for (i = 0; i < 2; i++) {
            int itemp = otemp + 1;
            block[otemp] = (byte) b[i];
            otemp = itemp + 1;
            block[itemp] = (byte) (b[i] >>> 8);
            itemp = otemp + 1;
            block[otemp] = (byte) (b[i] >>> 16);
            otemp = itemp + 1;
            block[itemp] = (byte) (b[i] >>> 24);
        }
    }

    public static void encryptBlock(byte[] block, int[] k1, int[] k2, int[] k3) {
        int i;
        int[] b = new int[2];
        int b2 = 0;
        int b1 = 0;
        while (b1 < 2) {
            int[] words = b;
            int itemp = b2 + 1;
            b2 = block[b2] & 255;
            b2 |= (block[itemp] << 8) & 65280;
            b2 |= (block[itemp + 1] << 16) & 16711680;
            words[b1] = b2 | ((block[itemp + 2] << 24) & -16777216);
            b1++;
            b2 = itemp + 3;
        }
        KeySchedule.mixForward(b, k3);
        KeySchedule.mixBackward(b, k2);
        KeySchedule.mixForward(b, k1);
        int otemp = 0;
        for (i = 0; i < 2; i++) {
            int itemp = otemp + 1;
            block[otemp] = (byte) b[i];
            otemp = itemp + 1;
            block[itemp] = (byte) (b[i] >>> 8);
            itemp = otemp + 1;
            block[otemp] = (byte) (b[i] >>> 16);
            otemp = itemp + 1;
            block[itemp] = (byte) (b[i] >>> 24);
        }
    }
}
