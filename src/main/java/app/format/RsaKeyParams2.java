/*
 * A plain holder: every field starts null, and nothing here checks that the numbers belong to one
 * key.
 */
package app.format;

/**
 * RSA key numbers as unsigned big-endian bytes (PKCS#1 names): n, e, d, p, q, d mod (p-1),
 * d mod (q-1) and q^-1 mod p.
 */
public class RsaKeyParams2 {
    public byte[] modulus;
    public byte[] publicExponent;
    public byte[] privateExponent;
    public byte[] prime1;
    public byte[] prime2;
    public byte[] exponent1;
    public byte[] exponent2;
    public byte[] crtCoefficient;
}
