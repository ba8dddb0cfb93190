/*
 * Holds RSA key parameters as BigIntegers, all null until assigned, with one parameter range entry
 * and a default length of 1024.
 */
package app.format;

import java.math.BigInteger;

public class RsaParams extends Descriptor {

    public BigInteger modulus = null;
    public BigInteger publicExponent = null;
    public BigInteger privateExponent = null;
    public BigInteger primeQ = null;

    public RsaParams() {
        params = new CipherParams[] {
                new CipherParams(512, 4096, 64)
        };
        length = 1024;
    }
}
