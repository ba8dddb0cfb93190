package app.format;

/**
 * Keccak digest with 256-bit size and a 136-byte rate.
 */
public class Sha3Digest extends KeccakDigest2 {
    public Sha3Digest() {
        tag = 256;
        rate = 1088 >> 3;
        reset();
    }

    @Override
    public Object clone() {
        // The clone carries over the absorbed state, so both copies can continue independently.
        Sha3Digest sha3digest = new Sha3Digest();
        copyTo(sha3digest);
        return sha3digest;
    }
}
