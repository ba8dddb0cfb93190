package app.format;

/** Block cipher mode over 8-byte blocks, keyed with four 32-bit words and a configurable round count. */
public class KeyedBlockCipher4 extends BlockCipherMode {

	public int[] roundKeys = new int[4];
	public int rounds = 32;
	/* BEGIN METHODS */
	public KeyedBlockCipher4(byte[] key, byte[] iv, int direction, int version, int rounds, int flags) {
		// Block and step sizes are both 8 bytes.
		super(iv, 8, 8, direction, version, flags);
		// The key is turned into four 32-bit words.
		XteaCipher4.loadKey(key, this.roundKeys);
		this.rounds = rounds;
		// Marks the mode keyed so blocks can be processed.
		finished = true;
	}

	@Override
	public void processBlock() {
		// Runs on the current block in place, with the given round count.
		XteaCipher4.encryptBlock(inputBuffer, roundKeys, this.rounds);
	}
	/* END METHODS */
}
