/*
 * Works on inputBuffer in place: in modes 3, 4 and 6 it calls XteaCipher3.updateBlock, and
 * otherwise it undoes the rounds inline, using the rounds and variant set at construction.
 */
package app.format;

/**
 * XTEA block mode of the inverse direction (forward in modes 3, 4 and 6).
 */
public class XteaCipher extends BlockCipherMode4 {

    public int[] keyWords = new int[4];
    public int rounds;
    public int variant;

    public XteaCipher(byte[] key, byte[] iv, int mode, int padding, int rounds, int variant, int feedbackBits) {
        super(iv, 8, 8, mode, padding, feedbackBits);
        XteaCipher3.makeInts(key, this.keyWords);
        this.rounds = rounds;
        this.variant = variant;
        finished = true;
    }

    @Override
    public void advanceBlock() {
        if (mode == 3 || mode == 4 || mode == 6) {
            XteaCipher3.updateBlock(inputBuffer, this.keyWords, this.rounds, this.variant);
            return;
        }
        int[] k = this.keyWords;
        int v0 = XteaCipher3.bytesTohex(inputBuffer, 0);
        int v1 = XteaCipher3.bytesTohex(inputBuffer, 4);
        // sum starts at delta times rounds, wrapping in int arithmetic (32 rounds give
        // 0xC6EF3720), and steps down, so each round is undone in reverse order with v1 before v0.
        int sum = 0x9e3779b9 * this.rounds;
        for (int i = 0; i < this.rounds; i++) {
            // Variant 0 adds v inside the xor and variant 1 adds it after; XteaKeySchedule uses
            // variant 1.
            int f0 = this.variant == 0 ? (v0 << 4) ^ ((v0 >>> 5) + v0) : ((v0 << 4) ^ (v0 >>> 5)) + v0;
            v1 -= f0 ^ (sum + k[(sum >>> 11) & 3]);
            sum -= 0x9e3779b9;
            int f1 = this.variant == 0 ? (v1 << 4) ^ ((v1 >>> 5) + v1) : ((v1 << 4) ^ (v1 >>> 5)) + v1;
            v0 -= f1 ^ (sum + k[sum & 3]);
        }
        XteaCipher3.intToBytes(v0, inputBuffer, 0);
        XteaCipher3.intToBytes(v1, inputBuffer, 4);
    }
}
