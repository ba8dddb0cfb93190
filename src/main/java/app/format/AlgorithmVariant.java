/*
 * Adapts a MessageDigest to TransformBase: update feeds it, finish stores the digest in result,
 * and tag holds the output size in bits.
 */
package app.format;

import java.security.MessageDigest;

/**
 * A digest taken from the platform's MessageDigest by name, from the named provider when one is
 * given.
 */
public class AlgorithmVariant extends TransformBase {
    public MessageDigest digest;

    public AlgorithmVariant(String name, String provider) {
        try {
            this.digest = provider == null ? MessageDigest.getInstance(name) : MessageDigest.getInstance(name, provider);
        } catch (Exception e) {
            // An unknown algorithm or provider surfaces as CryptoException from the constructor.
            throw new CryptoException(e);
        }
        // SHA-256, for example, gives 32 bytes, so tag is 256.
        this.tag = this.digest.getDigestLength() * 8;
    }

    @Override
    public void update(byte[] data, int offset, int length) {
        this.digest.update(data, offset, length);
    }

    @Override
    public byte[] finish() {
        this.result = this.digest.digest();
        return this.result;
    }

    @Override
    public void reset() {
        this.digest.reset();
    }
}
