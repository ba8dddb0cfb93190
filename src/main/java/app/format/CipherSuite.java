/*
 * Describes a cipher with one 256-bit key size, one 512-bit block size, a 512-bit IV and mode 1,
 * and builds its processors. Random keys and IVs are sized in bytes from the bit counts (256/8 =
 * 32, 512/8 = 64), and both the encryptor and the decryptor receive the current mode, direction
 * and counter.
 */
package app.format;

public class CipherSuite extends AbstractBuffer {
    public long counter = 0;

    public CipherSuite() {
        this.keyRanges = new CipherParams[1];
        this.keyRanges[0] = new CipherParams(256, 256, 0);
        this.blockRanges = new CipherParams[1];
        this.blockRanges[0] = new CipherParams(512, 512, 0);
        this.ivBits = 512;
        this.blockSize = 512;
        this.keySize = 256;
        this.mode = 1;
    }

    @Override
    public void generateIv() {
        setIv(CryptoUtils.newRandomBytes(this.ivBits / 8));
    }

    @Override
    public Transform newEncryptor(byte[] keyBytes, byte[] args) {
        return new DigestProcessor(keyBytes, args, this.mode, this.direction, this.counter);
    }

    @Override
    public void setIv(byte[] iv) {
        // Stores a copy, so later changes to the caller's array do not reach the suite.
        this.iv = (byte[]) iv.clone();
    }

    @Override
    public Transform newDecryptor(byte[] keyBytes, byte[] args) {
        return new DecryptingProcessor(keyBytes, args, this.mode, this.direction, this.counter);
    }

    @Override
    public void generateKey() {
        setKey(CryptoUtils.newRandomBytes(this.keySize / 8));
    }
}
