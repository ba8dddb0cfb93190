/*
 * Key agreement over a fixed set of curves, set up by setCurveId, which maps a curve id to a key
 * type stored in curveParams. generateKeyPair then creates the local key for that type in point,
 * setPeerValueBytes loads the peer's encoded value into curveParams, and getSharedSecret derives
 * the secret from point and curveParams on each call. The BigInteger setters and
 * computeSharedSecret do nothing, so values enter only in byte form.
 */
package app.format;

import java.math.BigInteger;

/**
 * Elliptic curve Diffie-Hellman key agreement.
 */
public class PointKey extends DiffieHellman {

    /** Local key */
    public KeyBundle2 point = null;

    /** Peer key and curve type */
    public KeyBundle2 curveParams = null;

    @Override
    public void generateKeyPair(int type) {
        // The type argument is ignored; setCurveId must run first, because refreshPoint reads the
        // key type from curveParams.
        refreshPoint();
    }

    @Override
    public void setPeerValue(BigInteger a) {
    }

    @Override
    public void setPublicValue(BigInteger a) {
    }

    /**
     * Nothing to compute here.
     */
    @Override
    public void computeSharedSecret() {
    }

    /**
     * Maps curve ids 23, 24, 25, 29 and 30 to key types 0, 1, 2, 5 and 6, and any other id throws;
     * mapCurveType maps these types back to the same ids. requestedSize changes only when generate
     * is true.
     */
    public void setCurveId(int curveId, boolean generate) {
        int type = 6;

        switch (curveId) {
        case 29:
            type = 5;
            break;

        case 30:
            break;

        case 23:
            type = 0;
            break;

        case 24:
            type = 1;
            break;

        case 25:
            type = 2;
            break;

        default:
            throw new CryptoException(IntTripleFormatter.formatInts3(12572, 25, 6));
        }

        if (curveParams == null) {
            curveParams = new KeyBundle2();
        }

        curveParams.keyType = type;

        if (generate) {
            this.requestedSize = curveId;
        }
    }

    /** Generates the local key for the configured curve type */
    public void refreshPoint() {

        point = (KeyBundle2)
                CryptoUtils.generateKeyPair(curveParams.keyType);

    }

    /**
     * Maps key types to curve ids, with types 3 and 5 both giving 29 and types 4 and 6 both giving
     * 30.
     */
    public static int mapCurveType(int tag) {
        switch (tag) {
        case 0:
            return 23;

        case 1:
            return 24;

        case 2:
            return 25;

        case 3:
        case 5:
            return 29;

        case 4:
        case 6:
            return 30;

        default:
            throw new CryptoException(IntTripleFormatter.formatInts3(12544, 28, 60));
        }
    }

    /** @return {@link #getPublicValueBytes()} */
    @Override
    public byte[] getPaddedPublicValue() {
        return getPublicValueBytes();
    }

    /** @return {@link #getSharedSecret()} */
    @Override
    public byte[] getPaddedSharedSecret() {
        return getSharedSecret();
    }

    /**
     * @param peerValue encoded peer value
     */
    @Override
    public void setPeerValueBytes(byte[] peerValue) {
        int size = -1;

        // Known types split the value and take keySize from the first part (0 if it is null);
        // other types keep the value whole, so a 32-byte value gives keySize 256.
        if (curveParams.isKnownType()) {
            curveParams.splitInto(peerValue);
            size = curveParams.firstPart == null ? 0 : (8 * curveParams.firstPart.length);
        } else {
            curveParams.publicKey = peerValue;
            size = 8 * curveParams.publicKey.length;
        }

        keySize = size;
    }

    /** @return encoded form of the local key */
    @Override
    public byte[] getPublicValueBytes() {
        byte[] result;
        if (point.isKnownType()) {
            result = point.process(false);
        } else {
            result = point.publicKey;
        }
        return result;
    }

    @Override
    public byte[] getSharedSecret() {
        return CryptoUtils.agree(point, curveParams);
    }
}
