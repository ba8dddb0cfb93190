/*
 * Gives HashBase the eight SHA-512 initial hash words and a clone that keeps the concrete type.
 * The compression function is inherited.
 */
package app.format;

/**
 * SHA-512 (FIPS 180-4): the SHA-512 compression with its own starting values.
 */
public class Sha512Digest extends HashBase {
    /**
     * tag is set before reset() is called, so the reset runs with this digest's tag already in
     * place.
     */
    public Sha512Digest() {
        this.tag = 512;
        this.reset();
    }

    @Override
    public void initState() {
        this.hashState[0] = 0x6a09e667f3bcc908L;
        this.hashState[1] = 0xbb67ae8584caa73bL;
        this.hashState[2] = 0x3c6ef372fe94f82bL;
        this.hashState[3] = 0xa54ff53a5f1d36f1L;
        this.hashState[4] = 0x510e527fade682d1L;
        this.hashState[5] = 0x9b05688c2b3e6c1fL;
        this.hashState[6] = 0x1f83d9abfb41bd6bL;
        this.hashState[7] = 0x5be0cd19137e2179L;
    }

    /**
     * Builds a fresh Sha512Digest and lets copyTo carry this digest's state into it, so the result
     * is a Sha512Digest rather than a plain HashBase.
     */
    @Override
    public Object clone() {
        Sha512Digest copy = new Sha512Digest();
        this.copyTo(copy);
        return copy;
    }
}
