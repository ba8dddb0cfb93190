/*
 * Describes the Salsa20 family to the cipher framework. The constructor fixes the allowed key and
 * block sizes and the defaults. generateKey and generateIv draw random bytes sized from the
 * current settings. The two factory methods hand the key, IV, mode, direction, round count and
 * variant to the stream engines.
 */
package app.format;

/**
 * Salsa20 spec: a 16- or 32-byte key, a round count, and a variant selector (parallelism):
 * 0 is Salsa20 with an 8-byte nonce, 1 XSalsa20 with a 24-byte nonce (see ChaCha20Core).
 */
public class CipherConfig extends AbstractBuffer {
    public int parallelism = 0;
    public int roundCount = 20;

    public CipherConfig() {
        // Keys run from 128 to 256 bits in 128-bit steps, so they are 16 or 32 bytes, and there is
        // a single 64-byte block size.
        keyRanges = new CipherParams[] { new CipherParams(128, 256, 128) };
        blockRanges = new CipherParams[] { new CipherParams(512, 512, 0) };
        keySize = 256;
        blockSize = 512;
        ivBits = 64;
        mode = 1;
        direction = 1;
    }

    /** The round count must be positive and even (double rounds). */
    public void setRoundCount(int rounds) throws LicenseException {
        // For example, 20, 12 and 8 are accepted, while 0, -2 and 7 throw.
        if (rounds <= 0 || rounds % 2 != 0)
            throw new LicenseException("Invalid round count: " + rounds);
        this.roundCount = rounds;
    }

    @Override
    public void generateKey() {
        // keySize is in bits, so the default of 256 gives a 32-byte key.
        setKey(CryptoUtils.newRandomBytes(keySize / 8));
    }

    @Override
    public void generateIv() {
        // The nonce length follows the variant: 24 bytes when parallelism is 1, and 8 bytes
        // otherwise.
        setIv(CryptoUtils.newRandomBytes(parallelism == 1 ? 24 : 8));
    }

    @Override
    public Transform newEncryptor(byte[] key, byte[] iv) {
        return new ParamEngine(key, iv, mode, direction, 0, roundCount, parallelism);
    }

    @Override
    public Transform newDecryptor(byte[] key, byte[] iv) {
        return new ChaCha20Stream(key, iv, mode, direction, 0, roundCount, parallelism);
    }
}
