package app.format;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

/**
 * EC private key (scalar s on a curve) for the JCE key agreement; x and y are the matching public
 * point when known, curveName the key type's name.
 */
public class EcPrivateKeyImpl implements ECPrivateKey {
    public BigInteger s;
    public BigInteger x;
    public BigInteger y;
    public ECParameterSpec params;
    public String curveName;

    public EcPrivateKeyImpl(BigInteger s, BigInteger x, BigInteger y, ECParameterSpec params, String curveName) {
        this.s = s;
        this.x = x;
        this.y = y;
        this.params = params;
        this.curveName = curveName;
    }

    public BigInteger getS() {
        return s;
    }

    public ECParameterSpec getParams() {
        return params;
    }

    public String getAlgorithm() {
        return "EC";
    }

    // No encoded form is offered.
    public String getFormat() {
        return null;
    }

    public byte[] getEncoded() {
        return null;
    }
}
