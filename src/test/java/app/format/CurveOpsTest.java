package app.format;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.Test;

/**
 * The curve arithmetic behind EdDsaSigner (Ed25519/Ed448, X25519/X448). EdDsaSigner and
 * KeyBundle2 read hidden strings when their classes load, so the steps they run are driven here
 * in the same order on the RFC vectors.
 */
public class CurveOpsTest {

    static byte[] hex(String s) {
        return HexFormat.of().parseHex(s);
    }

    @Test
    public void x25519AndX448AgreeOnRfc7748Vectors() {
        byte[] base32 = new byte[32];
        base32[0] = 9;
        byte[] alicePub = new byte[32];
        byte[] shared = new byte[32];
        CurveOps.scalarMult32(hex("77076d0a7318a57d3c16c17251b26645df4c2f87ebc0992ab177fba51db92c2a"), base32, alicePub);
        assertArrayEquals(hex("8520f0098930a754748b7ddcb43ef75a0dbf3a0d26381af4eba4a98eaa9b4e6a"), alicePub);
        CurveOps.scalarMult32(hex("77076d0a7318a57d3c16c17251b26645df4c2f87ebc0992ab177fba51db92c2a"),
            hex("de9edb7d7b7dc1b4d35b61c2ece435373f8343c85b78674dadfc7e146f882b4f"), shared);
        assertArrayEquals(hex("4a5d9d5ba4ce2de1728e3bf480350f25e07e21c947d19e3376f09b3c1e161742"), shared);

        byte[] base56 = new byte[56];
        base56[0] = 5;
        byte[] bobPub = new byte[56];
        byte[] shared56 = new byte[56];
        CurveOps.scalarMult56(hex("1c306a7ac2a0e2e0990b294470cba339e6453772b075811d8fad0d1d6927c120bb5ee8972b0d3e21374c9c921b09d1b0366f10b65173992d"), base56, bobPub);
        assertArrayEquals(hex("3eb7a829b0cd20f5bcfc0b599b6feccf6da4627107bdb0d4f345b43027d8b972fc3e34fb4232a13ca706dcb57aec3dae07bdc1c67bf33609"), bobPub);
        CurveOps.scalarMult56(hex("9a8f4925d1519f5775cf46b04b5800d4ee9ee8bae8bc5565d498c28dd9c9baf574a9419744897391006382a6f127ab1d9ac2d8c0a598726b"), bobPub, shared56);
        assertArrayEquals(hex("07fff4181ac6cc95ec1c16a94a0f74d12da232ce40a77552281d282bb60c0b56fd2464c335543936521c24403085d59a449a5037514a879d"), shared56);
    }

    // RFC 8032, 7.1 test 1, following EdDsaSigner.signInternal and verifyRaw (no context).
    @Test
    public void ed25519SignsAndVerifiesRfc8032Test1() throws Exception {
        byte[] seed = hex("9d61b19deffd5a60ba844af492ec2cc44449c5697b326919703bac031cae7f60");
        byte[] message = new byte[0];
        MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
        byte[] expanded = sha512.digest(seed);
        expanded[0] &= (byte) 0xF8;
        expanded[31] = (byte) ((expanded[31] & 0x3F) | 0x40);
        QuadBuffer point = new QuadBuffer();
        byte[] pub = new byte[32];
        CurveOps.scalarBaseMult(point, expanded);
        CurveOps.encodePoint(pub, point);
        assertArrayEquals(hex("d75a980182b10ab7d54bfed3c964073a0ee172f3daa62325af021a68f707511a"), pub);

        sha512.update(expanded, 32, 32);
        byte[] r = sha512.digest(message);
        CurveOps.reduceScalar(r);
        byte[] sig = new byte[64];
        CurveOps.scalarBaseMult(point, r);
        CurveOps.encodePoint(sig, point);
        sha512.update(sig, 0, 32);
        sha512.update(pub);
        byte[] k = sha512.digest(message);
        CurveOps.reduceScalar(k);
        CurveOps.finalizeSignature(sig, 32, k, expanded, r);
        assertArrayEquals(hex("e5564300c360ac729086e2cc806e828a84877f1eb8e5d974d873e065224901555fb8821590a33bacc61e39701cf9b46bd25bf5f0595bbe24655141438e7a100b"), sig);

        assertTrue(verify25519(pub, sig, message));
        assertFalse(verify25519(pub, sig, new byte[] {1}));
    }

    static boolean verify25519(byte[] pub, byte[] sig, byte[] message) throws Exception {
        QuadBuffer a = new QuadBuffer();
        if ((sig[63] & 0xE0) != 0 || !CurveOps.decodePoint(a, pub))
            return false;
        MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
        sha512.update(sig, 0, 32);
        sha512.update(pub);
        byte[] k = sha512.digest(message);
        CurveOps.reduceScalar(k);
        BufferSet check = new BufferSet();
        CurveOps.computeSignatureScalar(check, k, a, Arrays.copyOfRange(sig, 32, 64));
        byte[] encoded = new byte[32];
        CurveOps.encodeScalar(encoded, check);
        return Arrays.equals(encoded, Arrays.copyOf(sig, 32));
    }

    // RFC 8032, 7.4 "blank", following EdDsaSigner's Ed448 steps. The SHAKE256 outputs (H of the
    // secret, the nonce hash and the challenge hash of this vector) were taken with Python's
    // hashlib.shake_256, because the JDK offers no SHAKE256.
    @Test
    public void ed448SignsAndVerifiesRfc8032Blank() {
        byte[] h = hex("eb3930a0cea0808ec7ed6667f472a588b411f0545ba4f3ee75025e1d38519cb905c036d81eeed17483f9f56615ceee4fa70501a71fc0bbb7782f1b36f96b3e2ef921d6119ae189bb3e07f68a293b92d1e8d8e6b0bbf5186c92dad552a03a1b171abc1fb37954a66d15d8fb74f17d4cbb1e29");
        byte[] nonceHash = hex("543ec12780aaf32c89a8e6e68ae9bef72824e112378311a811976ee9a9d7c01025049f279d9a20fee38cfbde90e9cf4ab2c5cad2d7a7ab0d19ddc7bc7729d3fc6d77364e525804cb23a37abd905558778f7e5f98c65d2a6c34dcbe7cffedd22de455854902773f0347e2eb2ba9b79cbfd8d8");
        byte[] challengeHash = hex("6d0fb27a6c0e46ca6b0789469bdfc1143d07fb1d3f68c57de3acc87375b1955b97cfb23c4472756f9240a32b8569a3676cf0355afc8fa26875f3161a9ed2a6b69ce5753eb8925d71cc660b22e94282dab9b580f21b6860f5b209abe22489346de785dd0734dee55bbf712feb902947f906c4");
        byte[] expectedPub = hex("5fd7449b59b461fd2ce787ec616ad46a1da1342485a70e1f8a0ea75d80e96778edf124769b46c7061bd6783df1e50f6cd1fa1abeafe8256180");
        byte[] expectedSig = hex("533a37f6bbe457251f023c0d88f976ae2dfb504a843e34d2074fd823d41a591f2b233f034f628281f2fd7a22ddd47d7828c59bd0a21bfd3980ff0d2028d4b18a9df63e006c5d1c2d345b925d8dc00b4104852db99ac5c7cdda8530a113a0f4dbb61149f05a7363268c71d95808ff2e652600");

        h[0] &= (byte) 0xFC;
        h[55] |= (byte) 0x80;
        int[] scalar = new int[14];
        CurveOps.loadLimbs(scalar, h);
        FieldElement a = new FieldElement();
        CurveOps.storeField(a, scalar);
        byte[] pub = new byte[57];
        CurveOps.encodeField(pub, a);
        assertArrayEquals(expectedPub, pub);

        int[] r = new int[14];
        CurveOps.loadBytesLimbs(r, nonceHash, nonceHash.length);
        FieldElement rPoint = new FieldElement();
        CurveOps.storeField(rPoint, r);
        byte[] sig = new byte[114];
        CurveOps.encodeField(sig, rPoint);
        int[] k = new int[14];
        CurveOps.loadBytesLimbs(k, challengeHash, challengeHash.length);
        CurveOps.combineLimbs(r, 14, k, 14, scalar, 14, -1);
        byte[] s = new byte[56];
        CurveOps.encodeLimbs(s, r, 56);
        System.arraycopy(s, 0, sig, 57, 56);
        assertArrayEquals(expectedSig, sig);

        assertTrue(verify448(pub, sig, k));
        // A challenge from other data (as for a changed message) is refused.
        int[] other = k.clone();
        other[0] ^= 1;
        assertFalse(verify448(pub, sig, other));
    }

    static boolean verify448(byte[] pub, byte[] sig, int[] k) {
        FieldElement a = new FieldElement();
        FieldElement r = new FieldElement();
        if (sig[113] != 0 || !CurveOps.decodeField(a, pub) || !CurveOps.decodeField(r, sig))
            return false;
        int[] s = new int[14];
        if (CurveOps.loadLimbs(s, Arrays.copyOfRange(sig, 57, 114)) == 0)
            return false;
        ProjPoint left = new ProjPoint();
        ProjPoint right = new ProjPoint();
        ProjPoint rProj = new ProjPoint();
        ExtPoint rExt = new ExtPoint();
        CurveOps.setPointFromLimbs(right, s, 448);
        CurveOps.copyToProj(left, a);
        CurveOps.setProjLimbs(left, k);
        CurveOps.copyToProj(rProj, r);
        CurveOps.toExtended(rExt, rProj);
        CurveOps.addExtended(left, rExt);
        CurveOps.normalizeProj(right);
        CurveOps.normalizeProj(left);
        return CurveOps.pointsEqual(left, right);
    }

    @Test
    public void malformedEncodingsAreRejected() {
        // y >= p, and x = 0 with the sign bit set
        byte[] big = new byte[32];
        Arrays.fill(big, (byte) 0xFF);
        big[31] = 0x7F;
        assertFalse(CurveOps.decodePoint(new QuadBuffer(), big));
        byte[] one = new byte[32];
        one[0] = 1;
        one[31] = (byte) 0x80;
        assertFalse(CurveOps.decodePoint(new QuadBuffer(), one));
        // An Ed448 S at or above the group order does not load.
        byte[] order = hex("f34458ab92c27823558fc58d72c26c219036d6ae49db4ec4e923ca7cffffffffffffffffffffffffffffffffffffffffffffffffffffff3f");
        assertEquals(0, CurveOps.loadLimbs(new int[14], order));
    }
}
