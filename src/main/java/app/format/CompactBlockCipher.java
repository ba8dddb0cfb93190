/*
 * Block transform over 16-byte blocks. Its key is expanded once in the constructor into 40 round
 * keys and a 1024-entry table, and processBlock passes these to CompactCipherCore with each input
 * block.
 */
package app.format;

public class CompactBlockCipher extends BlockCipherMode {

    public int[] roundKeys;
    public int[] tables;

    public CompactBlockCipher(byte[] key, byte[] iv, int mode, int direction, int ivBits) {
        super(iv, (128 / 8), (128 / 8), mode, direction, ivBits);
        roundKeys = new int[40];
        tables = new int[1024];
        CompactCipherCore.expandKey(key, roundKeys, tables);
        finished = true;
    }

    @Override
    public void processBlock() {
        CompactCipherCore.encryptBlock(inputBuffer, roundKeys, tables);
    }
}
