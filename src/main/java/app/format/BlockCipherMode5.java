/*
 * Block cipher mode whose key schedule and per-block step follow the mode set by the superclass:
 * modes 3, 4 and 6 build an encryption schedule and encrypt inputBuffer in place, while all other
 * modes build a decryption schedule and decrypt.
 */
package app.format;

public class BlockCipherMode5 extends BlockCipherMode4 {
    public int[] roundKeys;
    public int rounds;

    public BlockCipherMode5(byte[] key, byte[] iv, int blockSize, int keyLengthWords, int rounds) {
        super(iv, 16, 16, blockSize, keyLengthWords, rounds);
        this.roundKeys = new int[64];
        this.rounds = 10;
        // The value returned by expandKey replaces the preset 10, so the key length decides the
        // round count.
        this.rounds = (this.mode == 4 || this.mode == 3 || this.mode == 6) ? AesEngine.expandKey(key, 0, key.length, this.roundKeys, new int[64]) : AesEngine.expandKey(key, 0, key.length, new int[64], this.roundKeys);
        this.finished = true;
    }

    @Override // app.format.BlockCipherMode4
    public void advanceBlock() {
        int i = this.mode;
        if (i == 4 || i == 3 || i == 6) {
            AesEngine.encryptBlock(this.inputBuffer, this.roundKeys, this.rounds);
        } else {
            AesEngine.decryptBlock(this.inputBuffer, this.roundKeys, this.rounds);
        }
    }
}
