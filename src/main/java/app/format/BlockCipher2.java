/*
 * The key is expanded once into 40 round keys and 1024 table ints; advanceBlock then transforms
 * inputBuffer in place, with the direction chosen by mode.
 */
package app.format;

/**
 * Twofish block mode of the inverse direction (forward in modes 3, 4 and 6).
 */
public class BlockCipher2 extends BlockCipherMode4 {

    public int[] roundKeys;
    public int[] tables;

    public BlockCipher2(byte[] key, byte[] iv, int mode, int direction, int ivBits) {
        // Block and key sizes of 16 go to the base class.
        super(iv, 16, 16, mode, direction, ivBits);
        roundKeys = new int[40];
        tables = new int[1024];
        CompactCipherCore.expandKey(key, roundKeys, tables);
        finished = true;
    }

    @Override
    public void advanceBlock() {
        if (mode == 3 || mode == 4 || mode == 6) {
            CompactCipherCore.encryptBlock(inputBuffer, roundKeys, tables);
        } else {
            CompactCipherCore.decryptBlock(inputBuffer, roundKeys, tables);
        }
    }
}
