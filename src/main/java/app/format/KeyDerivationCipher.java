/*
 * Fills a key and an IV from one derived byte stream, key bytes first.
 */
package app.format;

/**
 * Derives a key and an IV from a password the way OpenSSL's EVP_BytesToKey does: blocks
 * D_i = HASH^iterations(D_(i-1) || password || salt) are concatenated and split into key, then IV.
 */
public class KeyDerivationCipher {
    /** Salt; an empty one is left out. */
    public byte[] iv = new byte[0];
    /** Digest name. */
    public String algorithm = "";
    /** Password. */
    public String keyText = "";

    /**
     * Each block starts a fresh digest from CryptoUtils.getAlgorithm; with iterations of 1 or less
     * the rehash loop does nothing. Example: a 16-byte digest, 24-byte key and 8-byte IV need 32
     * bytes, so two blocks: the first gives key bytes 0-15, the second key bytes 16-23 and then
     * the IV.
     */
    public void processBlocks(int iterations, byte[] keyOut, byte[] ivOut, boolean utf8) {
        byte[] password = utf8 ? ByteUtil.stringToBytesUtf8(keyText) : ByteUtil.toBytes(keyText);
        int need = keyOut.length + ivOut.length;
        byte[] derived = new byte[need];
        // D_0 is empty, so the first block hashes only password and salt.
        byte[] block = new byte[0];
        int have = 0;
        while (have < need) {
            TransformBase digest = CryptoUtils.getAlgorithm(algorithm);
            digest.update(block, 0, block.length);
            digest.update(password, 0, password.length);
            if (iv != null)
                digest.update(iv, 0, iv.length);
            block = digest.finish();
            for (int i = 1; i < iterations; i++)
                block = CryptoUtils.getAlgorithm(algorithm).transformAll(block);
            // The last block is cut to what is still needed.
            int n = Math.min(block.length, need - have);
            System.arraycopy(block, 0, derived, have, n);
            have += n;
        }
        System.arraycopy(derived, 0, keyOut, 0, keyOut.length);
        System.arraycopy(derived, keyOut.length, ivOut, 0, ivOut.length);
    }
}
