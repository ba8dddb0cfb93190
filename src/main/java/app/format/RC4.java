/*
 * Generates the RC4 keystream. setKey runs key scheduling over the 256-entry permutation in state,
 * and each write call continues from the saved x and y indexes.
 */
package app.format;

/**
 * RC4 keystream generator: key scheduling, then write fills an array with keystream bytes.
 */
public class RC4 extends ByteSink {
    public int[] state = new int[256];
    public int x = 0;
    public int y = 0;

    /**
     * Restarts from the identity permutation and zeroes x and y, so calling it again rekeys
     * completely. The key is used cyclically, and an empty key throws ArithmeticException from the
     * modulo by zero.
     */
    public void setKey(byte[] key) {
        for (int i = 0; i < 256; i++) {
            this.state[i] = i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = (j + this.state[i] + (key[i % key.length] & 0xFF)) & 0xFF;
            int t = this.state[i];
            this.state[i] = this.state[j];
            this.state[j] = t;
        }
        this.x = 0;
        this.y = 0;
    }

    /**
     * Overwrites out with keystream instead of XORing into it. Several calls give the same bytes
     * as one call of the combined length.
     */
    @Override
    public void write(byte[] out) {
        for (int n = 0; n < out.length; n++) {
            this.x = (this.x + 1) & 0xFF;
            this.y = (this.y + this.state[this.x]) & 0xFF;
            int t = this.state[this.x];
            this.state[this.x] = this.state[this.y];
            this.state[this.y] = t;
            out[n] = (byte) this.state[(this.state[this.x] + this.state[this.y]) & 0xFF];
        }
    }
}
