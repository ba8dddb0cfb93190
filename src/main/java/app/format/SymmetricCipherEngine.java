/*
 * Expands the Rijndael key schedule once in the constructor and then encrypts each block the
 * inherited BlockCipherMode hands over. Only the forward direction is run.
 */
package app.format;

/**
 * Rijndael block mode of the forward direction, for 16-, 24- or 32-byte blocks.
 */
public class SymmetricCipherEngine extends BlockCipherMode {

    public int blockBytes;
    public int rounds;
    public int[] subkeys = new int[120];

    public SymmetricCipherEngine(byte[] key, byte[] iv, int mode, int padding, int blockBytes, int feedbackBits) {
        super(iv, blockBytes, blockBytes, mode, padding, feedbackBits);
        this.blockBytes = blockBytes;
        // expandKey fills subkeys and returns the round count. The second 120-int array is passed
        // in but not kept.
        this.rounds = BlockCipherCore.expandKey(key, blockBytes, subkeys, new int[120]);
        finished = true;
    }

    @Override
    public void processBlock() {
        BlockCipherCore.forwardBlock(inputBuffer, subkeys, rounds, blockBytes);
    }
}
