/*
 * Holds the numbers of an RSA key as BigIntegers that may be null; the key length is the bit
 * length of the modulus, or 0 while no modulus is set.
 */
package app.format;

import java.math.BigInteger;

/**
 * Holds the parameters for an RSA key
 */
public class RsaKeyParams extends AsymmetricKeyHolder {
    public BigInteger modulus = null;
    public BigInteger publicExponent = null;
    public BigInteger privateExponent = null;
    public BigInteger primeP = null;
    public BigInteger primeQ = null;

    public RsaKeyParams() {
        keyType = 2;
    }

    @Override
    public int getKeyLength() {
        if (modulus != null) {
            return modulus.bitLength();
        } else {
            return 0;
        }
    }
}
