/*
 * Holds an EC private scalar s together with the public coordinates x and y, and hands the curve
 * parameters and curve name to the EcKeyImpl constructor; getS returns the scalar as stored.
 */
package app.format;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

/**
 * EC private key (scalar s on a curve) for the JCE key agreement; x and y are the matching public
 * point when known.
 */
public class EcPrivateKeyImpl extends EcKeyImpl implements ECPrivateKey {
    public BigInteger s;
    public BigInteger x;
    public BigInteger y;

    public EcPrivateKeyImpl(BigInteger s, BigInteger x, BigInteger y, ECParameterSpec params, String curveName) {
        super(params, curveName);
        this.s = s;
        this.x = x;
        this.y = y;
    }

    public BigInteger getS() {
        return s;
    }
}
