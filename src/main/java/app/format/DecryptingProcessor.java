/*
 * Builds a ChaChaState once from the key, nonce and starting block counter, and each processBlock
 * call hands inputBuffer to it; the 64s passed to the base match the 64-byte ChaCha block.
 */
package app.format;

/**
 * ChaCha20 stream mode of the forward direction.
 */
public class DecryptingProcessor extends BlockCipherMode {
    public ChaChaState engine;

    public DecryptingProcessor(byte[] key, byte[] nonce, int mode, int padding, long counter) {
        super(nonce, 64, 64, mode, padding, 64);
        engine = new ChaChaState();
        engine.init(key, nonce, counter);
        bypass = true;
        finished = true;
    }

    @Override
    public void processBlock() throws LicenseException {
        engine.process(inputBuffer);
    }
}
