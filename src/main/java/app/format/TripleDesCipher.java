/*
 * Builds three key schedules from 8-byte slices of the key and, for each block, runs
 * BlockCipher64's three-schedule encrypt in modes 3, 4 and 6 and its decrypt in all others.
 */
package app.format;

/**
 * 3DES (EDE) block mode of the inverse direction: a 16-byte key gives K1 K2 K1; a 24-byte key
 * comes reordered K3 K2 K1 by BlockCipher64.setKey.
 */
public class TripleDesCipher extends BlockCipherMode4 {

    public int[] schedule1 = new int[32];
    public int[] schedule2 = new int[32];
    public int[] schedule3 = new int[32];

    public TripleDesCipher(byte[] key, byte[] iv, int mode, int padding, int feedbackBits) {
        super(iv, 8, 8, mode, padding, feedbackBits);
        KeySchedule.expandKey(key, 0, schedule1);
        KeySchedule.expandKey(key, 8, schedule2);
        // Keys shorter than 24 bytes reuse the first slice, so a 16-byte key gives schedules from
        // bytes 0, 8 and 0.
        KeySchedule.expandKey(key, key.length >= 24 ? 16 : 0, schedule3);
        finished = true;
    }

    @Override
    public void advanceBlock() {
        if (mode == 3 || mode == 4 || mode == 6) {
            BlockCipher64.encryptBlock(inputBuffer, schedule1, schedule2, schedule3);
        } else {
            BlockCipher64.decryptBlock(inputBuffer, schedule1, schedule2, schedule3);
        }
    }
}
