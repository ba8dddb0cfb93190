/*
 * Binds IdeaCipher key expansion and block processing to BlockCipherMode, using 8-byte blocks and
 * a 52-entry subkey table expanded once from the key.
 */
package app.format;

public class IdeaCipher3 extends BlockCipherMode {
	public short[] subkeys;

	public IdeaCipher3(byte[] key, byte[] iv, int direction, int mode, int ivBits) {
        super(iv, 8, 8, direction, mode, ivBits);
        subkeys = new short[52];
        IdeaCipher.expandKey(key, subkeys);
        super.finished = true;
    }

    @Override
    public void processBlock() {
    	// Transforms inputBuffer in place using the subkeys set in the constructor.
    	IdeaCipher.cryptBlock(inputBuffer, subkeys);
    }
}
