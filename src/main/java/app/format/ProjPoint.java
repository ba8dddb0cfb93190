/*
 * A mutable holder whose defaults x=0, y=1, z=1 stand for (0, 1), the identity point of an Edwards
 * curve.
 */
package app.format;

import java.math.BigInteger;

/**
 * Edwards-curve point in projective coordinates (x/z, y/z), used by CurveOps.
 */
public class ProjPoint {
    public BigInteger x = BigInteger.ZERO;
    public BigInteger y = BigInteger.ONE;
    public BigInteger z = BigInteger.ONE;
}
