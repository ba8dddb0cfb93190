/*
 * Configures a block cipher description with 64-bit blocks, IV and block width and a 128-bit key.
 * It passes blockBits and ivBits to XteaCipher2 for encryption and to KeyedBlockCipher4 for
 * decryption.
 */
package app.format;

public class Cbc64Spec extends AbstractBuffer {

    public int blockBits = 0;

    public Cbc64Spec() {
        keyRanges = new CipherParams[] {
                new CipherParams(128, 128, 0)
        };
        blockRanges = new CipherParams[] {
                new CipherParams(64, 64, 0)
        };
        blockBits = 64;
        blockSize = 64;
        ivBits = 64;
        keySize = 128;
        mode = 1;
        direction = 1;
    }

    @Override
    public void generateIv() {
        setIv(CryptoUtils.newRandomBytes(blockSize / 8));
    }

    @Override
    public Transform newEncryptor(byte[] key, byte[] iv) {
        return new XteaCipher2(key, iv, mode, direction, blockBits, ivBits);
    }

    @Override
    public Transform newDecryptor(byte[] key, byte[] iv) {
        return new KeyedBlockCipher4(key, iv, mode, direction, blockBits, ivBits);
    }

    @Override
    public void generateKey() {
        // keySize 128 gives 16 random bytes, stored through the inherited setKey.
        setKey(CryptoUtils.newRandomBytes(keySize / 8));
    }
}
