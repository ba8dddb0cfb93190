/*
 * Does point arithmetic on edwards25519 and edwards448, and the X25519/X448 Montgomery ladder,
 * with BigInteger, reducing mod p after products. Curve holds one curve's constants and provides
 * addition, double-and-add multiplication, normalization, equality and the RFC 8032 point
 * encoding. The public static methods adapt Curve to the callers' holders: Ed25519 points sit in
 * QuadBuffer or BufferSet, Ed448 points in ProjPoint objects and scalars in 32-bit limb arrays.
 * The static initializer sets both base points and so must run before any multiplication by the
 * base. Scalars mod the group order are handled by converting to BigInteger and back.
 */
package app.format;

import java.math.BigInteger;

/**
 * Edwards and Montgomery curve primitives for Ed25519/Ed448 (RFC 8032) and X25519/X448
 * (RFC 7748), on BigInteger. Scalars in byte arrays are little-endian; Ed448 scalars are also
 * passed as 14 little-endian 32-bit limbs.
 */
public class CurveOps {
    static final BigInteger ONE = BigInteger.ONE;
    static final BigInteger TWO = BigInteger.valueOf(2);

    // edwards25519: -x^2 + y^2 = 1 + d x^2 y^2
    static final BigInteger P25519 = ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
    /**
     * d = -121665 / 121666 mod p, reduced into [0, p).
     */
    static final BigInteger D25519 = BigInteger.valueOf(-121665).multiply(BigInteger.valueOf(121666).modInverse(P25519)).mod(P25519);
    static final BigInteger L25519 = ONE.shiftLeft(252).add(new BigInteger("27742317777372353535851937790883648493"));
    /**
     * 2^((p-1)/4) mod p is a square root of -1. decode uses it to correct the Ed25519 square root.
     */
    static final BigInteger SQRT_M1 = TWO.modPow(P25519.subtract(ONE).shiftRight(2), P25519);
    /**
     * a = p - 1, which is -1 mod p, with 32-byte encodings.
     */
    static final Curve ED25519 = new Curve(P25519, P25519.subtract(ONE), D25519, L25519, 32);

    // edwards448: x^2 + y^2 = 1 + d x^2 y^2
    static final BigInteger P448 = ONE.shiftLeft(448).subtract(ONE.shiftLeft(224)).subtract(ONE);
    static final BigInteger L448 = ONE.shiftLeft(446).subtract(new BigInteger("13818066809895115352007386748515426880336692474882178609894547503885"));
    /**
     * a = 1 and d = -39081 mod p, with 57-byte encodings.
     */
    static final Curve ED448 = new Curve(P448, ONE, P448.subtract(BigInteger.valueOf(39081)), L448, 57);

    static {
        // Base points: edwards25519 has y = 4/5 with even x; edwards448 as given in RFC 8032, 5.2.
        ProjPoint b = new ProjPoint();
        // Encodes y = 4/5 with the sign bit clear, so decoding yields the root with even x.
        byte[] enc = toLittleEndian(BigInteger.valueOf(4).multiply(BigInteger.valueOf(5).modInverse(P25519)).mod(P25519), 32);
        ED25519.decode(b, enc);
        ED25519.base = b;
        ProjPoint b448 = new ProjPoint();
        b448.x = new BigInteger("224580040295924300187604334099896036246789641632564134246125461686950415467406032909029192869357953282578032075146446173674602635247710");
        b448.y = new BigInteger("298819210078481492676017930443930673437544040154080242095928241372331506189835876003536878655418784733982303233503462500531545062832660");
        ED448.base = b448;
    }

    static class Curve {
        final BigInteger p, a, d, order;
        final int size;
        ProjPoint base;

        Curve(BigInteger p, BigInteger a, BigInteger d, BigInteger order, int size) {
            this.p = p;
            this.a = a;
            this.d = d;
            this.order = order;
            this.size = size;
        }

        // r = s + t (complete projective addition, add-2008-bbjlp); r may be s or t.
        void add(ProjPoint r, ProjPoint s, ProjPoint t) {
            // Every value from s and t is read into locals before r's fields are written; that
            // ordering is what lets r be s or t.
            BigInteger A = s.z.multiply(t.z).mod(p);
            BigInteger B = A.multiply(A).mod(p);
            BigInteger C = s.x.multiply(t.x).mod(p);
            BigInteger D = s.y.multiply(t.y).mod(p);
            BigInteger E = d.multiply(C).multiply(D).mod(p);
            // F and G are not reduced here; the products that use them are reduced afterwards.
            BigInteger F = B.subtract(E);
            BigInteger G = B.add(E);
            BigInteger x = s.x.add(s.y).multiply(t.x.add(t.y)).subtract(C).subtract(D).multiply(F).multiply(A).mod(p);
            BigInteger y = D.subtract(a.multiply(C)).multiply(G).multiply(A).mod(p);
            r.z = F.multiply(G).mod(p);
            r.x = x;
            r.y = y;
        }

        // r = k * q
        void multiply(ProjPoint r, ProjPoint q, BigInteger k) {
            // The loop needs acc to start as the neutral point (0, 1, 1).
            ProjPoint acc = new ProjPoint();
            ProjPoint base = new ProjPoint();
            // Working on a copy of q lets the caller pass the same object as r and q.
            copy(base, q);
            // Doubles for each bit from the top, then adds the base when the bit is set. For k = 5
            // (binary 101) acc goes B, 2B, then 4B + B = 5B. k = 0 leaves acc neutral.
            for (int i = k.bitLength() - 1; i >= 0; i--) {
                add(acc, acc, acc);
                if (k.testBit(i))
                    add(acc, acc, base);
            }
            copy(r, acc);
        }

        void normalize(ProjPoint q) {
            // modInverse throws ArithmeticException when z is 0 mod p.
            BigInteger zi = q.z.modInverse(p);
            q.x = q.x.multiply(zi).mod(p);
            q.y = q.y.multiply(zi).mod(p);
            q.z = ONE;
        }

        void encode(byte[] out, int off, ProjPoint q) {
            ProjPoint n = new ProjPoint();
            copy(n, q);
            normalize(n);
            // y fills size bytes little-endian. For Ed448, y below 2^448 leaves the 57th byte zero
            // apart from the sign bit.
            byte[] b = toLittleEndian(n.y, size);
            if (n.x.testBit(0))
                b[size - 1] |= (byte) 0x80;
            System.arraycopy(b, 0, out, off, size);
        }

        // RFC 8032, 5.1.3 and 5.2.3.
        boolean decode(ProjPoint q, byte[] in) {
            byte[] b = new byte[size];
            // Only the first size bytes of in are read.
            System.arraycopy(in, 0, b, 0, size);
            int sign = (b[size - 1] >> 7) & 1;
            b[size - 1] &= 0x7F;
            BigInteger y = fromLittleEndian(b, size);
            // A y at or above p is not a canonical encoding and is rejected.
            if (y.compareTo(p) >= 0)
                return false;
            BigInteger y2 = y.multiply(y).mod(p);
            // x^2 = (y^2 - 1) / (d y^2 - a)
            BigInteger u = y2.subtract(ONE).mod(p);
            BigInteger v = d.multiply(y2).subtract(a).mod(p);
            // With v = 0 there is no inverse, so the encoding is rejected.
            if (v.signum() == 0)
                return false;
            BigInteger x2 = u.multiply(v.modInverse(p)).mod(p);
            BigInteger x;
            // edwards448's p is 3 mod 4 and takes one exponentiation. edwards25519's p is 5 mod 8;
            // it takes exponent (p+3)/8 and may need the factor SQRT_M1.
            if (p.testBit(1)) {
                x = x2.modPow(p.add(ONE).shiftRight(2), p);
            } else {
                x = x2.modPow(p.add(BigInteger.valueOf(3)).shiftRight(3), p);
                if (!x.multiply(x).mod(p).equals(x2))
                    x = x.multiply(SQRT_M1).mod(p);
            }
            // x2 is not a square, so no point has this y.
            if (!x.multiply(x).mod(p).equals(x2))
                return false;
            // x = 0 has no negative, so a set sign bit is invalid.
            if (x.signum() == 0 && sign == 1)
                return false;
            // Picks whichever of x and p - x has the parity given by the sign bit.
            if ((x.testBit(0) ? 1 : 0) != sign)
                x = p.subtract(x);
            q.x = x;
            q.y = y;
            q.z = ONE;
            return true;
        }

        boolean equal(ProjPoint s, ProjPoint t) {
            // Compares x/z and y/z by cross-multiplying, which avoids an inversion.
            return s.x.multiply(t.z).subtract(t.x.multiply(s.z)).mod(p).signum() == 0
                && s.y.multiply(t.z).subtract(t.y.multiply(s.z)).mod(p).signum() == 0;
        }
    }

    static void copy(ProjPoint r, ProjPoint q) {
        r.x = q.x;
        r.y = q.y;
        r.z = q.z;
    }

    static BigInteger fromLittleEndian(byte[] b, int len) {
        byte[] be = new byte[len];
        for (int i = 0; i < len; i++)
            be[len - 1 - i] = b[i];
        return new BigInteger(1, be);
    }

    static byte[] toLittleEndian(BigInteger v, int len) {
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++)
            out[i] = v.shiftRight(8 * i).byteValue();
        return out;
    }

    static BigInteger fromLimbs(int[] limbs) {
        BigInteger v = BigInteger.ZERO;
        for (int i = limbs.length - 1; i >= 0; i--)
            v = v.shiftLeft(32).or(BigInteger.valueOf(limbs[i] & 0xFFFFFFFFL));
        return v;
    }

    static void toLimbs(BigInteger v, int[] limbs) {
        for (int i = 0; i < limbs.length; i++)
            limbs[i] = v.shiftRight(32 * i).intValue();
    }

    static byte[] montgomeryLadder(byte[] k, BigInteger u, BigInteger p, BigInteger a24, int bits, int size) {
        BigInteger scalar = fromLittleEndian(k, size);
        // (x2, z2) = (1, 0) is the point at infinity and (x3, z3) starts at u, as in the RFC 7748
        // ladder.
        BigInteger x1 = u.mod(p), x2 = ONE, z2 = BigInteger.ZERO, x3 = x1, z3 = ONE, t;
        int swap = 0;
        for (int i = bits - 1; i >= 0; i--) {
            int kt = scalar.testBit(i) ? 1 : 0;
            // The swap is deferred: pairs are exchanged only when the current bit differs from the
            // one before.
            if ((swap ^ kt) == 1) {
                t = x2; x2 = x3; x3 = t;
                t = z2; z2 = z3; z3 = t;
            }
            swap = kt;
            BigInteger A = x2.add(z2), AA = A.multiply(A).mod(p);
            BigInteger B = x2.subtract(z2), BB = B.multiply(B).mod(p);
            BigInteger E = AA.subtract(BB);
            BigInteger C = x3.add(z3), D = x3.subtract(z3);
            BigInteger DA = D.multiply(A).mod(p), CB = C.multiply(B).mod(p);
            x3 = DA.add(CB).pow(2).mod(p);
            z3 = x1.multiply(DA.subtract(CB).pow(2)).mod(p);
            x2 = AA.multiply(BB).mod(p);
            // a24 is 121665 for X25519 and 39081 for X448, the RFC 7748 constants.
            z2 = E.multiply(AA.add(a24.multiply(E))).mod(p);
        }
        // Undoes a swap still pending after the last bit.
        if (swap == 1) {
            x2 = x3;
            z2 = z3;
        }
        // Divides by z2 through z2^(p-2), Fermat's inverse. z2 = 0 gives 0, so the output is then
        // all zero bytes.
        return toLittleEndian(x2.multiply(z2.modPow(p.subtract(TWO), p)).mod(p), size);
    }

    /** X25519(k, u) into out[0..32). */
    public static void scalarMult32(byte[] k, byte[] u, byte[] out) {
        byte[] kk = new byte[32];
        System.arraycopy(k, 0, kk, 0, 32);
        // Clamping: the low 3 bits are cleared, bit 255 is cleared and bit 254 is set, so the
        // ladder's 255 bits cover the whole scalar.
        kk[0] &= (byte) 0xF8;
        kk[31] &= 0x7F;
        kk[31] |= 0x40;
        byte[] uu = new byte[32];
        System.arraycopy(u, 0, uu, 0, 32);
        // The top bit of u is ignored, as RFC 7748 requires for X25519.
        uu[31] &= 0x7F;
        System.arraycopy(montgomeryLadder(kk, fromLittleEndian(uu, 32), P25519, BigInteger.valueOf(121665), 255, 32), 0, out, 0, 32);
    }

    /** X448(k, u) into out[0..56). */
    public static void scalarMult56(byte[] k, byte[] u, byte[] out) {
        byte[] kk = new byte[56];
        System.arraycopy(k, 0, kk, 0, 56);
        // Clamping for X448: the low 2 bits are cleared and bit 447 is set. u is used unmasked.
        kk[0] &= (byte) 0xFC;
        kk[55] |= (byte) 0x80;
        System.arraycopy(montgomeryLadder(kk, fromLittleEndian(u, 56), P448, BigInteger.valueOf(39081), 448, 56), 0, out, 0, 56);
    }

    /** Reduces the 64-byte value h mod L in place: the result fills h[0..32), the rest is zeroed. */
    public static void reduceScalar(byte[] h) {
        // Works for any length of h. The result is below L, which is under 2^253, so every byte
        // past index 31 becomes zero.
        BigInteger v = fromLittleEndian(h, h.length).mod(L25519);
        byte[] r = toLittleEndian(v, h.length);
        System.arraycopy(r, 0, h, 0, h.length);
    }

    // An Ed25519 point is kept in a QuadBuffer as extended coordinates X, Y, Z, T = XY/Z.
    static void store(QuadBuffer point, ProjPoint q) {
        point.first.value = q.x;
        point.second.value = q.y;
        point.third.value = q.z;
        // T needs the inverse of z, so z must not be 0 mod p.
        point.fourth.value = q.x.multiply(q.y).multiply(q.z.modInverse(P25519)).mod(P25519);
    }

    static ProjPoint load(QuadBuffer point) {
        ProjPoint q = new ProjPoint();
        q.x = point.first.value;
        q.y = point.second.value;
        q.z = point.third.value;
        // T is not read back.
        return q;
    }

    /** point = k * B, with k the little-endian value of k[0..32). */
    public static void scalarBaseMult(QuadBuffer point, byte[] k) {
        ProjPoint q = new ProjPoint();
        ED25519.multiply(q, ED25519.base, fromLittleEndian(k, 32));
        store(point, q);
    }

    public static void encodePoint(byte[] out, QuadBuffer point) {
        ED25519.encode(out, 0, load(point));
    }

    public static boolean decodePoint(QuadBuffer point, byte[] in) {
        ProjPoint q = new ProjPoint();
        if (!ED25519.decode(q, in))
            return false;
        store(point, q);
        return true;
    }

    /** out = S * B - h * A. */
    public static void computeSignatureScalar(BufferSet out, byte[] h, QuadBuffer a, byte[] s) {
        ProjPoint sb = new ProjPoint();
        ProjPoint ha = new ProjPoint();
        ED25519.multiply(sb, ED25519.base, fromLittleEndian(s, 32));
        ED25519.multiply(ha, load(a), fromLittleEndian(h, 32));
        // On a twisted Edwards curve the negative of (x, y) is (-x, y), so negating X with the
        // same Z gives -hA.
        ha.x = P25519.subtract(ha.x).mod(P25519);
        ED25519.add(sb, sb, ha);
        // The sum stays projective; encodeScalar normalizes it through encode.
        out.bufferA.value = sb.x;
        out.bufferB.value = sb.y;
        out.bufferC.value = sb.z;
    }

    /** Encodes the point held in a BufferSet. */
    public static void encodeScalar(byte[] out, BufferSet point) {
        ProjPoint q = new ProjPoint();
        q.x = point.bufferA.value;
        q.y = point.bufferB.value;
        q.z = point.bufferC.value;
        ED25519.encode(out, 0, q);
    }

    /** sig[off..off+32) = (r + k * s) mod L, with s the little-endian value of s[0..32). */
    public static void finalizeSignature(byte[] sig, int off, byte[] k, byte[] s, byte[] r) {
        // r, k and s are each read as 32 unsigned little-endian bytes; the sum is formed at full
        // precision before reducing.
        BigInteger v = fromLittleEndian(r, 32).add(fromLittleEndian(k, 32).multiply(fromLittleEndian(s, 32))).mod(L25519);
        System.arraycopy(toLittleEndian(v, 32), 0, sig, off, 32);
    }

    /** Decodes the 57-byte point at in[0..57). */
    public static boolean decodeField(FieldElement point, byte[] in) {
        return ED448.decode(point, in);
    }

    /** out[0..57) = encoding of the point. */
    public static void encodeField(byte[] out, FieldElement point) {
        ED448.encode(out, 0, point);
    }

    /** point = k * B. */
    public static void storeField(FieldElement point, int[] k) {
        // All limbs are read, so the scalar is not reduced mod L before multiplying.
        ED448.multiply(point, ED448.base, fromLimbs(k));
    }

    /** Loads in[0..56) into the limbs; returns 1 when the value is below L, else 0. */
    public static int loadLimbs(int[] limbs, byte[] in) {
        BigInteger v = fromLittleEndian(in, 56);
        toLimbs(v, limbs);
        // A value equal to L returns 0, and L - 1 returns 1.
        return v.compareTo(L448) < 0 ? 1 : 0;
    }

    /** limbs = (little-endian value of in[0..len)) mod L. */
    public static void loadBytesLimbs(int[] limbs, byte[] in, int len) {
        // in may be longer than 56 bytes. The reduced value is below L448, under 2^446, so it fits
        // in 14 limbs.
        toLimbs(fromLittleEndian(in, len).mod(L448), limbs);
    }

    /** point = k * B; bits is the scalar width (448). */
    public static void setPointFromLimbs(ProjPoint point, int[] k, int bits) {
        ED448.multiply(point, ED448.base, fromLimbs(k));
    }

    public static void copyToProj(ProjPoint point, FieldElement from) {
        copy(point, from);
    }

    /** point = k * point. */
    public static void setProjLimbs(ProjPoint point, int[] k) {
        // Passing point as both target and source works because multiply copies its input first.
        ED448.multiply(point, point, fromLimbs(k));
    }

    public static void toExtended(ExtPoint out, ProjPoint from) {
        copy(out, from);
    }

    /** point = point + addend. */
    public static void addExtended(ProjPoint point, ExtPoint addend) {
        ED448.add(point, point, addend);
    }

    public static void normalizeProj(ProjPoint point) {
        ED448.normalize(point);
    }

    public static boolean pointsEqual(ProjPoint a, ProjPoint b) {
        return ED448.equal(a, b);
    }

    /** r = (r + k * s) mod L, on limb arrays of the given lengths; the last argument is not needed here. */
    public static void combineLimbs(int[] r, int rLen, int[] k, int kLen, int[] s, int sLen, int flag) {
        // The product is formed at full precision, reduced mod L448 and written back into r.
        BigInteger v = fromLimbs(r).add(fromLimbs(k).multiply(fromLimbs(s))).mod(L448);
        toLimbs(v, r);
    }

    /** out[0..len) = little-endian bytes of the limbs. */
    public static void encodeLimbs(byte[] out, int[] limbs, int len) {
        // Writes len little-endian bytes; any higher bytes of the value are dropped.
        System.arraycopy(toLittleEndian(fromLimbs(limbs), len), 0, out, 0, len);
    }
}
