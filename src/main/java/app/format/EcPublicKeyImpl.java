package app.format;

import java.math.BigInteger;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

/**
 * EC public key (point x, y on a curve) for the JCE key agreement; curveName is the key type's
 * name.
 */
public class EcPublicKeyImpl implements ECPublicKey {
    public ECPoint w;
    public ECParameterSpec params;
    public String curveName;

    public EcPublicKeyImpl(BigInteger x, BigInteger y, ECParameterSpec params, String curveName) {
        this.w = new ECPoint(x, y);
        this.params = params;
        this.curveName = curveName;
    }

    public ECPoint getW() {
        return w;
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
