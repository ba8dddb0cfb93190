/*
 * Wraps the public coordinates into one ECPoint at construction, which getW then returns as
 * stored; ECPoint rejects a null coordinate with a NullPointerException.
 */
package app.format;

import java.math.BigInteger;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

/**
 * EC public key (point x, y on a curve) for the JCE key agreement.
 */
public class EcPublicKeyImpl extends EcKeyImpl implements ECPublicKey {
    public ECPoint w;

    public EcPublicKeyImpl(BigInteger x, BigInteger y, ECParameterSpec params, String curveName) {
        super(params, curveName);
        this.w = new ECPoint(x, y);
    }

    public ECPoint getW() {
        return w;
    }
}
