/*
 * Forward Blowfish block mode. The constructor builds a P-array and four S-boxes from the pi words
 * and mixes the key into them. processBlock then enciphers the 8-byte inputBuffer in place through
 * BlowfishEngine.
 */
package app.format;

/**
 * Blowfish block mode of the forward direction.
 */
public class BlowfishCipher extends BlockCipherMode {

    public int[] subKeys;
    public int[] sBox1;
    public int[] sBox2;
    public int[] sBox3;
    public int[] sBox4;

    public BlowfishCipher(byte[] key, byte[] iv, int mode, int padding, int feedbackBits) {
        super(iv, 8, 8, mode, padding, feedbackBits);
        subKeys = new int[18];
        sBox1 = new int[256];
        sBox2 = new int[256];
        sBox3 = new int[256];
        sBox4 = new int[256];
        BlowfishEngine.initBoxes(subKeys, sBox1, sBox2, sBox3, sBox4);
        // No salt is passed, so this is the plain Blowfish key schedule. The boxes must be
        // initialised first, because the expansion encrypts with them.
        BlowfishEngine.expandKey(key, null, subKeys, sBox1, sBox2, sBox3, sBox4);
        finished = true;
    }

    @Override
    public void processBlock() {
        BlowfishEngine.encryptBlock(inputBuffer, subKeys, sBox1, sBox2, sBox3, sBox4);
    }
}
