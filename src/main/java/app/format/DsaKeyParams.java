/*
 * A bare holder with no checks: callers fill and read the five arrays directly, and any not set
 * stay null.
 */
package app.format;

/**
 * DSA key numbers as unsigned big-endian bytes, under the names of the DSA engine
 * (RsaSignatureVerifier): modulus = p, primeP = q (the subgroup order), baseA = g,
 * baseB = y (public value), baseC = x (private value).
 */
public class DsaKeyParams {
    public byte[] modulus;
    public byte[] primeP;
    public byte[] baseA;
    public byte[] baseB;
    public byte[] baseC;
}
