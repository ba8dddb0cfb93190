/*
 * Keeps the curve parameters and name given to the constructor for concrete EC key subclasses, and
 * always reports "EC" as the algorithm whatever curveName holds.
 */
package app.format;

import java.security.Key;
import java.security.interfaces.ECKey;
import java.security.spec.ECParameterSpec;

/**
 * What the EC keys of the JCE key agreement share: the curve, the key type's name (curveName)
 * and no encoded form.
 */
public abstract class EcKeyImpl implements ECKey, Key {
    public ECParameterSpec params;
    /**
     * Stored as given; nothing in this class reads it.
     */
    public String curveName;

    public EcKeyImpl(ECParameterSpec params, String curveName) {
        this.params = params;
        this.curveName = curveName;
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
