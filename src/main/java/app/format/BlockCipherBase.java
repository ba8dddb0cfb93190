/*
 * Key and IV lengths come from keySize and blockSize in bits, so a 64-bit block gives an 8-byte
 * IV.
 */
package app.format;

/**
 * Spec base of the DES-family ciphers: random keys and IVs, and the key reordering they share.
 */
public abstract class BlockCipherBase extends AbstractBuffer {

    @Override
    public void generateIv() {
        setIv(CryptoUtils.newRandomBytes(blockSize / 8));
    }

    @Override
    public void generateKey() {
        setKey(CryptoUtils.newRandomBytes(keySize / 8));
    }

    /** Reverses the order of the 8-byte DES keys within the key. */
    public static void swapByteOrder(byte[] key) {
        // A 24-byte key swaps its first and last 8 bytes, and a 16-byte key swaps its halves;
        // bytes past a multiple of 8 stay put.
        int count = key.length / 8;
        for (int i = 0; i < count / 2; i++) {
            for (int k = 0; k < 8; k++) {
                byte t = key[i * 8 + k];
                key[i * 8 + k] = key[(count - 1 - i) * 8 + k];
                key[(count - 1 - i) * 8 + k] = t;
            }
        }
    }
}
