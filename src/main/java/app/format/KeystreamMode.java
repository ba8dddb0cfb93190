/*
 * Supplies the per-block step of a BlockCipherMode for XTEA, keeping the key as four words plus
 * the round count and variant fixed at construction.
 */
package app.format;

/**
 * XTEA block mode of the forward direction, with a cycle count and the term grouping of
 * XteaCipher3.updateBlock (variant 0 or 1).
 */
public class KeystreamMode extends BlockCipherMode {

    public int[] keyWords = new int[4];
    public int rounds;
    public int variant;

    public KeystreamMode(byte[] key, byte[] iv, int mode, int padding, int rounds, int variant, int feedbackBits) {
        super(iv, 8, 8, mode, padding, feedbackBits);
        // The key is turned into words once here rather than on every block.
        XteaCipher3.makeInts(key, this.keyWords);
        this.rounds = rounds;
        this.variant = variant;
        finished = true;
    }

    @Override
    public void processBlock() {
        // Each block passes through XteaCipher3.updateBlock with the stored key words, rounds and
        // variant.
        XteaCipher3.updateBlock(inputBuffer, this.keyWords, this.rounds, this.variant);
    }
}
