/*
 * Configures a block cipher description with 64-bit blocks and IV and a 128-bit default key, using
 * KeyedBlockCipher5 to encrypt and BlowfishCipher to decrypt. Random IVs and keys are sized from
 * the bit fields.
 */
package app.format;

public class BlockCipherSpec64 extends AbstractBuffer {

    public BlockCipherSpec64() {
        keyRanges = new CipherParams[] {
                new CipherParams(Environment2.featureX ? 32 : 112, 448, 1)
        };
        blockRanges = new CipherParams[] {
                new CipherParams(64, 64, 0)
        };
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
        return new KeyedBlockCipher5(key, iv, mode, direction, ivBits);
    }

    @Override
    public Transform newDecryptor(byte[] key, byte[] iv) {
        return new BlowfishCipher(key, iv, mode, direction, ivBits);
    }

    @Override
    public void setKey(byte[] key) {
        super.setKey(key);
    }

    @Override
    public void generateKey() {
        super.setKey(CryptoUtils.newRandomBytes(keySize / 8));
    }
}
