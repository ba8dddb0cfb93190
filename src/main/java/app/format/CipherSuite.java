package app.format;

public class CipherSuite extends AbstractBuffer {
    public long counter = 0;

    public CipherSuite() {
        this.keySizes = new CipherParams[1];
        this.keySizes[0] = new CipherParams(256, 256, 0);
        this.ivSizes = new CipherParams[1];
        this.ivSizes[0] = new CipherParams(512, 512, 0);
        this.ivBits = 512;
        this.blockBits = 512;
        this.keyBits = 256;
        this.mode = 1;
    }

    @Override
    public void generateIv() {
        setIv(CryptoUtils.newRandomBytes(this.ivBits / 8));
    }

    @Override
    public Transform newEncryptor(byte[] keyBytes, byte[] args) {
        return new DigestProcessor(keyBytes, args, this.variant, this.mode, this.counter);
    }

    @Override
    public void setIv(byte[] iv) {
        this.iv = (byte[]) iv.clone();
    }

    @Override
    public Transform newDecryptor(byte[] keyBytes, byte[] args) {
        return new DecryptingProcessor(keyBytes, args, this.variant, this.mode, this.counter);
    }

    @Override
    public void generateKey() {
        setKey(CryptoUtils.newRandomBytes(this.keyBits / 8));
    }
}
