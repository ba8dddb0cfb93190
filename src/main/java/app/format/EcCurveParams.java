/*
 * Holds elliptic-curve parameters as an asymmetric key with keyType 3, and translates between
 * small curve ids, curve names and ECParameterSpec objects. specFromId maps an id to a CardParams
 * profile code and builds the spec from that profile's byte arrays. curveIdFromSpec goes the other
 * way: it packs a spec's values into CardParams and maps the matched code back through the inverse
 * table.
 */
package app.format;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

public class EcCurveParams extends AsymmetricKeyHolder {

    public BigInteger modulus = null;
    public BigInteger coefficientA = null;
    public BigInteger order = null;
    public int curveId = -1;

    public EcCurveParams() {
        keyType = 3;
    }

    @Override
    public int getKeyLength() {
        // Uses the order's bit length first, then the modulus's, and gives 0 when neither is set.
        return order != null ? order.bitLength() : (modulus != null ? modulus.bitLength() : 0);
    }

    /**
     * Ids 0, 1, 2 and 7 keep their value, ids 8, 9 and 10 become profile codes 10, 12 and 14, and
     * any other id is looked up as -1. A null profile raises LicenseException. BigInteger(1,
     * bytes) reads each array as unsigned, so a leading byte with its top bit set stays positive;
     * the curve has no seed, and params.scale is the cofactor.
     */
    public static ECParameterSpec specFromId(int spec) throws LicenseException {
        int code = -1;
        if (spec == 0) {
            code = 0;
        } else if (spec == 1) {
            code = 1;
        } else if (spec == 2) {
            code = 2;
        } else if (spec == 10) {
            code = 14;
        } else if (spec == 9) {
            code = 12;
        } else if (spec == 8) {
            code = 10;
        } else if (spec == 7) {
            code = 7;
        }
        CardParams params = (CardParams) CardParams.profiles.get(code);
        if (params == null) {
            throw new LicenseException(StringDecoder.decode(19986, 41, 70));
        } else {
            EllipticCurve curve = new EllipticCurve(
                    new ECFieldFp(new BigInteger(1, params.prime)),
                    new BigInteger(1, params.curveA),
                    new BigInteger(1, params.curveB),
                    null);
            ECParameterSpec result = new ECParameterSpec(
                    curve,
                    new ECPoint(new BigInteger(1, params.basePointX), new BigInteger(1, params.basePointY)),
                    new BigInteger(1, params.order),
                    params.scale);
            return result;
        }
    }

    public static byte[] toBytes(BigInteger value) {
        return value == null ? null : value.toByteArray();
    }

    /**
     * Rethrows a LicenseException as CryptoException code 280 with the same message.
     */
    public static ECParameterSpec specFromIdOrThrow(int spec) {
        try {
            return specFromId(spec);
        } catch (LicenseException e) {
            throw new CryptoException(280, e.getMessage());
        }
    }

    /**
     * Compares case-insensitively against three decoded names, giving 0, 1 or 2; null or no match
     * gives -1.
     */
    public static int curveIdFromName(String name) {
        if (name == null) {
            return -1;
        }
        String firstCurveName = StringDecoder.decode(20027, 8, 55);
        if (name.equalsIgnoreCase(firstCurveName)) {
            return 0;
        }
        String secondCurveName = StringDecoder.decode(20035, 8, 100);
        if (name.equalsIgnoreCase(secondCurveName)) {
            return 1;
        }
        String thirdCurveName = StringDecoder.decode(20043, 8, 44);
        return name.equalsIgnoreCase(thirdCurveName) ? 2 : -1;
    }

    /**
     * Only prime-field specs work: the field is cast to ECFieldFp, so any other field type throws
     * ClassCastException. The matched code goes back through the inverse of specFromId's table, so
     * 14 gives 10, 12 gives 9, 10 gives 8, and unknown codes give -1.
     */
    public static int curveIdFromSpec(ECParameterSpec spec) {
        if (spec == null) {
            return -1;
        }
        int cId = (new CardParams(
                toBytes(((ECFieldFp) spec.getCurve().getField()).getP()),
                toBytes(spec.getCurve().getA()),
                toBytes(spec.getCurve().getB()),
                toBytes(spec.getGenerator().getAffineX()),
                toBytes(spec.getGenerator().getAffineY()),
                toBytes(spec.getOrder()),
                spec.getCurve().getSeed())).findMatchingId();
        if (cId == 0) {
            return 0;
        } else if (cId == 1) {
            return 1;
        } else if (cId == 2) {
            return 2;
        } else if (cId == 14) {
            return 10;
        } else if (cId == 12) {
            return 9;
        } else if (cId == 10) {
            return 8;
        } else {
            return cId == 7 ? 7 : -1;
        }
    }

}
