/*
 * Configures a block cipher description with 128-bit blocks and IV and a 256-bit default key, and
 * hands key and IV to BlockCipher2 for encryption and CompactBlockCipher for decryption. Random
 * IVs and keys are sized from the blockSize and keySize bit counts.
 */
package app.format;

public class Aes128Spec extends AbstractBuffer {

    public Aes128Spec() {
        keyRanges = new CipherParams[] {
                new CipherParams(128, 256, 8)
        };
        blockRanges = new CipherParams[] {
                new CipherParams(128, 128, 0)
        };
        blockSize = 128;
        ivBits = 128;
        keySize = 256;
        mode = 1;
        direction = 1;
    }

    @Override
    public void generateIv() {
        // blockSize 128 gives a 16-byte random IV.
        setIv(CryptoUtils.newRandomBytes(blockSize / 8));
    }

    @Override
    public Transform newEncryptor(byte[] key, byte[] iv) {
        return new BlockCipher2(key, iv, mode, direction, ivBits);
    }

    @Override
    public Transform newDecryptor(byte[] key, byte[] iv) {
        return new CompactBlockCipher(key, iv, mode, direction, ivBits);
    }

    @Override
    public void setKey(byte[] key) {
        super.setKey(key);
    }

    @Override
    public void generateKey() {
        // keySize 256 yields 32 random key bytes.
        super.setKey(CryptoUtils.newRandomBytes(keySize / 8));
    }
}
