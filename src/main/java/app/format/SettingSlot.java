/*
 * A mutable holder for one BigInteger coordinate, which is zero until set.
 */
package app.format;

import java.math.BigInteger;

/**
 * One field-element slot of a curve point (BufferSet, QuadBuffer, KeyTriple).
 */
public class SettingSlot {
    public BigInteger value = BigInteger.ZERO;
}
