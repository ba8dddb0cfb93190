/*
 * Supplies the per-block step of a BlockCipherMode that runs three DES key schedules over each
 * 8-byte block.
 */
package app.format;

/**
 * 3DES (EDE) block mode of the forward direction.
 */
public class KeyedBlockCipher2 extends BlockCipherMode {

    public int[] schedule1 = new int[32];
    public int[] schedule2 = new int[32];
    public int[] schedule3 = new int[32];

    public KeyedBlockCipher2(byte[] key, byte[] iv, int mode, int padding, int feedbackBits) {
        super(iv, 8, 8, mode, padding, feedbackBits);
        KeySchedule.expandKey(key, 0, schedule1);
        KeySchedule.expandKey(key, 8, schedule2);
        // With a 16-byte key the third schedule reuses key bytes 0-7 and so equals the first; 24
        // or more bytes give three independent keys.
        KeySchedule.expandKey(key, key.length >= 24 ? 16 : 0, schedule3);
        finished = true;
    }

    @Override
    public void processBlock() {
        // Hands inputBuffer and the three schedules built in the constructor to
        // BlockCipher64.encryptBlock on every block.
        BlockCipher64.encryptBlock(inputBuffer, schedule1, schedule2, schedule3);
    }
}
