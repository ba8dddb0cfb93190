package app.format;

/**
 * Block cipher mode whose working block is transformed with an expanded
 * key schedule.
 */
public class BlockCipherMode2 extends BlockCipherMode {
	public int[] keySchedule = new int[64];
	public int rounds = 10;
	
	/**
	 * @param key
	 *        the engine's secret key.
	 * @param nounce
	 *        the value handed to the base mode.
	 */
	public BlockCipherMode2(
			byte[] key,
			byte[] nounce,
			int direction,
			int blockSize,
			int counterBytes) {
		super(nounce, 16, 16, direction, blockSize, counterBytes);
		
		rounds = AesEngine.expandKey(
				key, 0, key.length, keySchedule, new int[64]);
		finished = true;
	}
	
	/** Transforms the working block in place with the key schedule. */
	@Override
	public void processBlock() {
		AesEngine.encryptBlock(inputBuffer, keySchedule, rounds);
	}
}
