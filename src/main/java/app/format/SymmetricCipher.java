/*
 * A block cipher mode whose constructor expands the key into roundKeys and iv through
 * CipherOps.expandKey, which also returns the round count; processBlock encrypts inputBuffer with
 * these values.
 */
package app.format;

public class SymmetricCipher extends BlockCipherMode {
    public int rounds;
    public byte[] iv = new byte[16];
    public int[] roundKeys = new int[16];

    public SymmetricCipher(byte[] keyBytes, byte[] data,
                           int dataLen, int pos, int offset) {
        super(data, 8, 8, dataLen, pos, offset);
        this.rounds = 16;
        this.rounds = CipherOps.expandKey(keyBytes, this.roundKeys, this.iv);
        this.finished = true;
    }

    @Override
    public void processBlock() {
        CipherOps.encryptBlock(this.inputBuffer, this.roundKeys, this.iv, this.rounds);
    }
}
