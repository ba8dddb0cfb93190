/*
 * Sets up a cipher whose encryptor XORs data with an RC4 keystream, since CtrEncryptor calls
 * xorKeyStream on each block. Both newEncryptor and newDecryptor throw LicenseException unless
 * Environment2.featureX is set.
 */
package app.format;

public class CipherAlgorithm extends AbstractBuffer
{
    public CipherAlgorithm() {
        keyRanges = new CipherParams[1];
        // The first CipherParams argument is 8 when Environment2.featureX is set and 112
        // otherwise.
        keyRanges[0] = new CipherParams(Environment2.featureX ? 8 : 112, 2048, 8);
        blockRanges = new CipherParams[1];
        blockRanges[0] = new CipherParams(8, 2048, 8);

        blockSize = 64;
        ivBits = 64;
        keySize = 128;
        direction = 1;
    }

    public static void xorKeyStream(byte[] data, RC4 stream) {
        // xor starts out all zero, and XORing the same bytes in twice restores the original data.
        byte[] xor = new byte[data.length];
        stream.write(xor);
        for (int i = 0; i < data.length; i++) {
            data[i] ^= xor[i];
        }
    }

    @Override
    public void generateIv() {
        // A blockSize of 64 gives an 8-byte IV, and a keySize of 128 likewise gives generateKey 16
        // bytes.
        setIv(CryptoUtils.newRandomBytes(blockSize / 8));
    }

    @Override
    public Transform newEncryptor(byte[] key, byte[] iv) {
        try {
            if (!Environment2.featureX) {
                throw new LicenseException(IntTripleFormatter.licenseMessage(0, 18, 18));
            }
            return new CtrEncryptor(key, iv, mode, direction);
        }
        catch (Throwable thrown) {
            // rethrow throws by itself; the throw keyword here only lets the compiler see that
            // this path ends.
            throw rethrow(thrown);
        }
    }

    @Override
    public Transform newDecryptor(byte[] iv, byte[] key) {
        try {
            if (!Environment2.featureX) {
                throw new LicenseException(IntTripleFormatter.licenseMessage(18, 18, 62));
            }
            return new MacStream(iv, key, mode, direction);
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public void generateKey() {
        setKey(CryptoUtils.newRandomBytes(keySize / 8));
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
