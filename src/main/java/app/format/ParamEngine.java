/*
 * Drives a BlockCipherMode4 with a ChaCha20Core that the constructor creates and keys; each
 * advanceBlock has the core process inputBuffer.
 */
package app.format;

public class ParamEngine extends BlockCipherMode4 {
	public ChaCha20Core engine;

	public ParamEngine(byte[] key, byte[] blockSize, int algo2,
            int algo1, long keySize,
            int paramEngine, int paramEngine2) {
		super(blockSize, 64, 64, algo2, algo1,
				64);
		engine = new ChaCha20Core();
		engine.init(key, blockSize, keySize, paramEngine, paramEngine2);
		bypass = true;
		finished = true;
	}

	@Override
	public void advanceBlock() {
		engine.process(inputBuffer);
	}
}
