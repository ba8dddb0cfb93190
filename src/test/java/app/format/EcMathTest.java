package app.format;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

import org.junit.Test;

/**
 * The field and curve arithmetic EdDsaSigner, KeyBundle2 and CardParams run for the CardParams
 * curves (those classes read hidden strings when they load), cross-checked with the JDK's P-256.
 */
public class EcMathTest {

    static LargeInt big(BigInteger v) {
        LargeInt x = new LargeInt();
        x.set(v);
        return x;
    }

    // Key generation (KeyBundle2.decompose), ECDH (EdDsaSigner.scalarMultiply), point decoding
    // (CardParams.tryDecode) and ECDSA verification (EdDsaSigner.verifySignature, mode 24577).
    @Test
    public void primeCurveMatchesJdkP256() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair mine = gen.generateKeyPair();
        KeyPair peer = gen.generateKeyPair();
        ECParameterSpec spec = ((ECPublicKey) mine.getPublic()).getParams();
        LargeInt p = big(((ECFieldFp) spec.getCurve().getField()).getP());
        LargeInt a = big(spec.getCurve().getA());
        LargeInt b = big(spec.getCurve().getB());
        LargeInt gx = big(spec.getGenerator().getAffineX());
        LargeInt gy = big(spec.getGenerator().getAffineY());
        BigInteger n = spec.getOrder();
        BigInteger d = ((ECPrivateKey) mine.getPrivate()).getS();
        BigInteger qx = ((ECPublicKey) mine.getPublic()).getW().getAffineX();
        BigInteger qy = ((ECPublicKey) mine.getPublic()).getW().getAffineY();

        LargeInt x = new LargeInt();
        LargeInt y = new LargeInt();
        EcMath.ladder25519(gx, gy, p, a, big(d), 24835, x, y);
        assertEquals(qx, x.toBigInteger());
        assertEquals(qy, y.toBigInteger());
        assertTrue(EcMath.addPointsOdd(x, y, a, b, p, 24835));

        LargeInt y2 = new LargeInt();
        assertTrue(EcMath.recoverY(qy.testBit(0) ? 1 : 0, big(qx), a, b, p, 24835, y2));
        assertEquals(qy, y2.toBigInteger());

        ECPublicKey peerPub = (ECPublicKey) peer.getPublic();
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(mine.getPrivate());
        ka.doPhase(peerPub, true);
        EcMath.ladder25519(big(peerPub.getW().getAffineX()), big(peerPub.getW().getAffineY()), p, a, big(d), 24835, x, y);
        assertArrayEquals(ka.generateSecret(), EcMath.toFixedBytes(x, 4 * x.wordCount));

        Signature signer = Signature.getInstance("NONEwithECDSAinP1363Format");
        byte[] z = new byte[32];
        Arrays.fill(z, (byte) 0x5A);
        signer.initSign(mine.getPrivate());
        signer.update(z);
        byte[] sig = signer.sign();
        BigInteger r = new BigInteger(1, Arrays.copyOf(sig, 32));
        BigInteger w = new BigInteger(1, Arrays.copyOfRange(sig, 32, 64)).modInverse(n);
        LargeInt x1 = new LargeInt(), y1 = new LargeInt(), x2 = new LargeInt(), y2b = new LargeInt();
        EcMath.ladder25519(gx, gy, p, a, big(new BigInteger(1, z).multiply(w).mod(n)), 24835, x1, y1);
        EcMath.ladder25519(big(qx), big(qy), p, a, big(r.multiply(w).mod(n)), 24835, x2, y2b);
        // The sum as EdDsaSigner writes it: modAdd subtracts, modSub divides, modMulScratch multiplies.
        LargeInt dx = new LargeInt(), dy = new LargeInt(), l = new LargeInt(), t = new LargeInt(), sum = new LargeInt();
        EcMath.modAdd(x2, x1, p, dx);
        EcMath.modAdd(y2b, y1, p, dy);
        EcMath.modSub(dy, dx, p, l);
        EcMath.modMulScratch(l, l, p, t, t, 24835, dx);
        EcMath.modAdd(dx, x1, p, t);
        EcMath.modAdd(t, x2, p, sum);
        assertEquals(r, sum.toBigInteger().mod(n));
    }

    // Binary-field curves (mode 24578): the reduction polynomial from the counters, the point
    // compression bit and decompression, and the doubling steps of EdDsaSigner.verifySignature.
    @Test
    public void binaryCurveRoundTrips() {
        LargeInt f = new LargeInt();
        EcMath.buildModulus(f, 163, 3, 6, 7);
        int[] m = new int[1], k1 = new int[1], k2 = new int[1], k3 = new int[1];
        EcMath.extractTerms(f, m, k1, k2, k3);
        assertEquals(Arrays.asList(163, 3, 6, 7), Arrays.asList(m[0], k1[0], k2[0], k3[0]));

        LargeInt a = big(BigInteger.ONE);
        LargeInt b = big(BigInteger.ONE);
        LargeInt x = null;
        LargeInt y = new LargeInt();
        for (int i = 2; x == null; i++) {
            LargeInt c = big(BigInteger.valueOf(i));
            if (EcMath.recoverYPoly(1, c, a, b, f, 24838, y))
                x = c;
        }
        assertTrue(EcMath.addPoints(x, y, a, b, f, 24838));
        assertEquals(1, EcMath.compressionBit(x, y, f, 24838));

        LargeInt x2 = new LargeInt(), y2 = new LargeInt();
        EcMath.ladder448(x, y, a, b, f, big(BigInteger.valueOf(2)), 24838, x2, y2);
        LargeInt e = new LargeInt(), s = new LargeInt(), dx = new LargeInt(), dy = new LargeInt(), t = new LargeInt();
        EcMath.modDivide(y, x, f, e);
        EcMath.modMultiply(x, e, f, e);
        EcMath.modSqrt(e, f, 24838, s);
        EcMath.modMultiply(e, s, f, dx);
        EcMath.modMultiply(dx, a, f, dx);
        EcMath.modSqrt(x, f, 24838, dy);
        EcMath.invSqrtStep(e, dx, f, 24838, t, s);
        EcMath.modMultiply(dy, s, f, dy);
        EcMath.modMultiply(dy, dx, f, dy);
        assertEquals(0, EcMath.compareMod(dx, x2, f));
        assertEquals(0, EcMath.compareMod(dy, y2, f));
    }
}
