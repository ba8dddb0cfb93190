/*
 * Same construction as DecryptingProcessor, but on the BlockCipherMode4 base, whose per-block hook
 * is advanceBlock; every call passes inputBuffer to the ChaChaState seeded once in the
 * constructor.
 */
package app.format;

/**
 * ChaCha20 stream mode of the inverse direction (ChaChaState keystream from a 32-byte key, a
 * 12- or 8-byte nonce and a block counter).
 */
public class DigestProcessor extends BlockCipherMode4 {
    public ChaChaState engine;

    public DigestProcessor(byte[] key, byte[] nonce, int mode, int padding, long counter) {
        super(nonce, 64, 64, mode, padding, 64);
        engine = new ChaChaState();
        engine.init(key, nonce, counter);
        bypass = true;
        finished = true;
    }

    @Override
    public void advanceBlock() throws LicenseException {
        engine.process(inputBuffer);
    }
}
