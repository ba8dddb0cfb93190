/*
 * Describes a cipher with 256-bit keys and 128-bit blocks and IVs. It generates random keys and
 * IVs sized from those bit counts. It builds its encryptor and decryptor from two different
 * classes, given the same key, IV, mode, direction and byte sizes.
 */
package app.format;

public class AesCipherSpec extends app.format.AbstractBuffer {
    public AesCipherSpec() {
        keyRanges = new app.format.CipherParams[]{new app.format.CipherParams(128, 256, 64)};
        blockRanges = new app.format.CipherParams[]{new app.format.CipherParams(128, 256, 64)};
        blockSize = 128;
        ivBits = 128;
        keySize = 256;
        mode = 1;
        direction = 1;
    }

    @Override
    public void generateIv() {
        // Bits become bytes here: 128 / 8 gives a 16-byte IV.
        this.setIv(app.format.CryptoUtils.newRandomBytes(blockSize / 8));
    }

    @Override
    public Transform newEncryptor(byte[] key, byte[] iv) {
        return new app.format.KeyedBlockCipher(key, iv, mode, direction, blockSize / 8, ivBits);
    }

    @Override
    public Transform newDecryptor(byte[] key, byte[] iv) {
        return new app.format.SymmetricCipherEngine(key, iv, mode, direction, blockSize / 8, ivBits);
    }

    @Override
    public void generateKey() {
        // 256 / 8 gives a 32-byte key.
        this.setKey(app.format.CryptoUtils.newRandomBytes(keySize / 8));
    }
}
