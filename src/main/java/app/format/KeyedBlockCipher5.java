/*
 * Block cipher with 18 subkeys and four 256-entry S-boxes, set up from the key in the constructor
 * and applied to the single block in inputBuffer on each advanceBlock call. Modes 3, 4 and 6 run
 * BlowfishEngine.encryptBlock, and every other mode runs the inverse rounds inline.
 */
package app.format;

/** 
 * Blowfish-style block cipher using P- and S-boxes.
 */
public class KeyedBlockCipher5 extends BlockCipherMode4 {

    public int[] subKeys;
    public int[] sBox1;
    public int[] sBox2;
    public int[] sBox3;
    public int[] sBox4;

    public KeyedBlockCipher5(byte[] key, byte[] iv, int dir, int cipher, int mode) {
        super(iv, 8, 8, dir, cipher, mode);

        subKeys = new int[18];
        sBox1 = new int[256];
        sBox2 = new int[256];
        sBox3 = new int[256];
        sBox4 = new int[256];

        // initBoxes runs first so that expandKey starts its key mixing from the initial tables.
        BlowfishEngine.initBoxes(subKeys, sBox1, sBox2, sBox3, sBox4);
        BlowfishEngine.expandKey(key, null, subKeys, sBox1, sBox2, sBox3, sBox4);

        finished = true;
    }

    @Override
    public void advanceBlock() {
        // Modes 3, 4 and 6 use forward encryption; every other mode runs the inverse rounds.
        if ((mode == 4) || (mode == 3) || (mode == 6)) {
            BlowfishEngine.encryptBlock(inputBuffer, subKeys, sBox1, sBox2, sBox3, sBox4);
        } else {
            // inverse direction: subkeys applied in reverse order
            byte[] block = inputBuffer;
            int[] p = subKeys;
            int[] s1 = sBox1;
            int[] s2 = sBox2;
            int[] s3 = sBox3;
            int[] s4 = sBox4;


            int n;
            int xl, xr;
            int[] left = new int[1], right = new int[1];

            left[0] = BlowfishEngine.readInt(block, 0);
            right[0] = BlowfishEngine.readInt(block, 4);

            // p[17] is applied first, the rounds run n = 16 down to 1 in pairs, and p[0] comes
            // last, the reverse of the forward subkey order.
            left[0] ^= p[17];

            for (n = 16; n > 0; n -= 2) {
                right[0] = BlowfishEngine.round(p, s1, s2, s3, s4, right[0],
                        left[0], n);
                left[0] = BlowfishEngine.round(p, s1, s2, s3, s4, left[0],
                        right[0], (n - 1));
            }

            right[0] ^= p[0];

            xl = left[0];
            xr = right[0];

            // halves are swapped on output
            BlowfishEngine.writeInt(xr, block, 0);
            BlowfishEngine.writeInt(xl, block, 4);
        }
    }
}
