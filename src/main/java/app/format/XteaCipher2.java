/*
 * Runs a 64-bit block cipher over the inherited inputBuffer, using a 4-word key schedule and a
 * configurable number of rounds. advanceBlock decrypts the buffer in place for most modes and
 * hands modes 3, 4 and 6 to XteaCipher4.encryptBlock.
 */
package app.format;

public class XteaCipher2 extends BlockCipherMode4 {
	public int[] keySchedule = new int[4];
	public int rounds = 32;

	public XteaCipher2(byte[] key, byte[] initialBlock, int first, int second, int rounds, int third) {
		super(initialBlock, 8, 8, first, second, third);
		// loadKey fills the four schedule words from key before any block is processed.
		XteaCipher4.loadKey(key, this.keySchedule);
		this.rounds = rounds;
		this.finished = true;
	}

	@Override
	public void advanceBlock() {
		int mode = this.mode;
		if(mode != 4 && mode != 3 && mode != 6) {
			byte[] block = this.inputBuffer;
			int[] key = this.keySchedule;
			int roundCount = this.rounds;
			// Start from delta * rounds and run the rounds backwards to decrypt
			int sum;
			// For 32 rounds, -1640531527 * 32 wraps in 32-bit arithmetic to -957401312, so both
			// branches give the same starting value.
			if(roundCount == 32) {
				sum = -957401312;
			} else {
				sum = -1640531527 * roundCount;
			}

			int left = XteaCipher4.readInt(block, 0);
			int right = XteaCipher4.readInt(block, 4);

			for(int round = 0; round < roundCount; ++round) {
				// Each round undoes one encryption round: right is updated first with key words 2
				// and 3, then left with words 0 and 1, and after that sum steps back by
				// -1640531527.
				right -= (left << 4) + key[2] ^ left + sum ^ (left >>> 5) + key[3];
				left -= (right << 4) + key[0] ^ right + sum ^ (right >>> 5) + key[1];
				sum -= -1640531527;
			}

			XteaCipher4.writeInt(left, block, 0);
			XteaCipher4.writeInt(right, block, 4);
		} else {
			XteaCipher4.encryptBlock(this.inputBuffer, this.keySchedule, this.rounds);
		}

	}
}
