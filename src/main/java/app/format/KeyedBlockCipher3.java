/*
 * Wraps a Feistel cipher on 8-byte blocks into the inherited block mode. The constructor expands
 * the key into per-round int and byte subkeys. advanceBlock then transforms the current input
 * buffer in place, encrypting or decrypting by mode.
 */
package app.format;

/**
 * Feistel block cipher keyed by per-round int and byte subkeys.
 */
public class KeyedBlockCipher3 extends BlockCipherMode4 {
    public int[] intKeys;
    public byte[] byteKeys;
    public int rounds;

    public KeyedBlockCipher3(byte[] key, byte[] iv, int id, int a, int b) {
        super(iv, 8, 8, id, a, b);
        intKeys = new int[16];
        byteKeys = new byte[16];
        rounds = 16;
        // expandKey fills both subkey arrays and returns the round count to use, which replaces
        // the default of 16 set just above.
        rounds = CipherOps.expandKey(key, intKeys, byteKeys);
        finished = true;
    }

    @Override
    public void advanceBlock() {
        // Modes 3, 4 and 6 encrypt the block; every other mode decrypts it.
        if (mode == 4 || mode == 3 || mode == 6) {
            CipherOps.encryptBlock(inputBuffer, intKeys, byteKeys, rounds);
        } else {
            // rounds run in reverse order
            byte[] data = inputBuffer;
            int[] keys = intKeys;
            byte[] keyBytes = byteKeys;
            // Decryption walks the rounds from the last down to 0, using each round's subkeys and
            // round-function variant j % 3, so it undoes encryptBlock's order. When j drops below
            // 0, the halves are written back exchanged.
            int j = rounds - 1;
            int k = CipherOps.readInt(data, 0);
            int l = CipherOps.readInt(data, 4);
            do {
                if (j < 0) {
                    CipherOps.writeInt(l, data, 0);
                    CipherOps.writeInt(k, data, 4);
                    return;
                }
                int i1 = CipherOps.roundFunction(j % 3, l, keys[j], keyBytes[j]);
                k ^= i1;
                int j1 = k;
                k = l;
                l = j1;
                j--;
            } while (true);
        }
    }
}
