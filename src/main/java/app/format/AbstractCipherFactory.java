/*
 * Concrete subclasses supply the two builders. This base validates the tag size and the nonce,
 * stores the aad, and routes everything to the builders.
 */
package app.format;

/**
 * Base of the authenticated-encryption specs: the tag size (selectedSize, in bits, checked
 * against validSizes), the additional data (aad) and the expected or produced tag (iv2).
 * As elsewhere, newDecryptor builds the encrypting transform and newEncryptor the decrypting one.
 */
public abstract class AbstractCipherFactory extends AbstractBuffer {

    public CipherParams[] validSizes;
    public int selectedSize;
    public byte[] iv2 = null;
    public byte[] aad = null;

    public abstract InitVectorCipher buildCipher(byte[] key, byte[] nonce, byte[] aad);

    public abstract InitVectorCipher buildCipherWithIv(byte[] key, byte[] nonce, byte[] aad, byte[] tag);

    /** Sets the tag size in bits; a size outside validSizes is refused. */
    public void setSize(int bits) {
        // A range with a positive step accepts start to end in steps: start 96, end 128, step 8
        // takes 104 but not 100. Otherwise only its two end values count.
        for (CipherParams range : this.validSizes) {
            boolean inRange = range.step > 0 ? bits >= range.start && bits <= range.end && (bits - range.start) % range.step == 0
                    : bits == range.start || bits == range.end;
            if (inRange) {
                this.selectedSize = bits;
                return;
            }
        }
        // sneakyThrow lets LicenseException leave setSize without a throws clause; selectedSize
        // keeps its old value.
        throw sneakyThrow(new LicenseException("invalid tag size"));
    }

    /** Whether a nonce of this many bits is accepted. */
    public boolean isValidLength(int bits) {
        // Any positive length passes here, so only an empty nonce is refused.
        return bits > 0;
    }

    /** Sets the nonce when its length is accepted. */
    public boolean trySetKey(byte[] nonce) {
        if (!isValidLength(nonce.length * 8)) {
            return false;
        }
        setIv(nonce);
        return true;
    }

    /** Sets the additional authenticated data. */
    public void setTweak(byte[] aad) {
        this.aad = aad;
    }

    @Override
    public Transform newDecryptor(byte[] key, byte[] iv) {
        // aad is read at call time, so setTweak must come before the transform is built.
        return buildCipher(key, iv, this.aad);
    }

    @Override
    public Transform newEncryptor(byte[] key, byte[] iv) {
        return buildCipherWithIv(key, iv, this.aad, this.iv2);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
