/*
 * Each public method converts its LargeInt arguments to BigInteger, computes there and stores
 * results through setPadded. Scalar multiplication is double-and-add over affine points from the
 * top bit of k, with null as the point at infinity until it is written out. Prime-field steps rely
 * on BigInteger.mod and modInverse; binary-field steps use shift-and-XOR multiplication, reduction
 * by the polynomial and a Euclid-style inverse. Decompression pairs a square root or half-trace
 * with a parity bit that picks one of two solutions.
 */
package app.format;

import java.math.BigInteger;

/**
 * Field and curve arithmetic on LargeInt for the CardParams curves. Mode 24577 curves are
 * y^2 = x^3 + ax + b over GF(p); mode 24578 curves are y^2 + xy = x^3 + ax^2 + b over GF(2^m),
 * where p holds the reduction polynomial (bit i = coefficient of x^i). The int "method" argument
 * (the profile's block size) only names the curve and is not needed here. A point at infinity
 * has wordCount 0.
 */
public class EcMath {
    static final BigInteger TWO = BigInteger.valueOf(2);
    static final BigInteger THREE = BigInteger.valueOf(3);

    static BigInteger big(LargeInt x) {
        return x.toBigInteger();
    }

    // Stores v with at least as many words as p, so fixed-width output keeps its leading zeros.
    static void setPadded(LargeInt out, BigInteger v, LargeInt p) {
        out.set(v);
        // n is p's width in 32-bit words, rounded up: a 255-bit p gives (255 + 31) >>> 5 = 8. Zero
        // words are appended until wordCount reaches n, so words must have room for them.
        int n = p.toBigInteger().bitLength() + 31 >>> 5;
        while (out.wordCount < n)
            out.words[out.wordCount++] = 0;
    }

    static void setInfinity(LargeInt outX, LargeInt outY) {
        outX.wordCount = 0;
        outY.wordCount = 0;
    }

    // Big-endian, exactly len bytes: shorter values are left-padded, longer ones keep their low bytes.
    public static byte[] toFixedBytes(LargeInt x, int len) {
        // toByteArray may add a sign byte: a 32-byte value with its top bit set yields 33 bytes,
        // and only the last 32 are copied.
        byte[] b = big(x).toByteArray();
        byte[] out = new byte[len];
        int n = Math.min(len, b.length);
        System.arraycopy(b, b.length - n, out, len - n, n);
        return out;
    }

    // Signum of a - b as plain integers (p is not used).
    public static int compareMod(LargeInt a, LargeInt b, LargeInt p) {
        return Integer.signum(big(a).compareTo(big(b)));
    }

    public static boolean isZeroMod(LargeInt a, LargeInt p) {
        BigInteger m = big(p);
        // A zero modulus falls back to a plain zero test, since BigInteger.mod throws
        // ArithmeticException for a modulus that is not positive.
        return m.signum() == 0 ? big(a).signum() == 0 : big(a).mod(m).signum() == 0;
    }

    /** out = a - b mod p. */
    public static void modAdd(LargeInt a, LargeInt b, LargeInt p, LargeInt out) {
        BigInteger m = big(p);
        // mod is never negative, so a difference below zero wraps: 3 - 5 mod 7 gives 5.
        setPadded(out, big(a).subtract(big(b)).mod(m), p);
    }

    /** out = a + b mod p. */
    public static void mulMod(LargeInt a, LargeInt b, LargeInt p, LargeInt out) {
        BigInteger m = big(p);
        setPadded(out, big(a).add(big(b)).mod(m), p);
    }

    /** out = a / b mod p. */
    public static void modSub(LargeInt a, LargeInt b, LargeInt p, LargeInt out) {
        BigInteger m = big(p);
        // modInverse throws ArithmeticException when b has no inverse, such as 0. Example: 3 / 2
        // mod 7 uses 2^-1 = 4, and 3 * 4 = 12 gives 5.
        setPadded(out, big(a).multiply(big(b).modInverse(m)).mod(m), p);
    }

    /** out = a * b mod p; s1 and s2 are scratch. */
    public static void modMulScratch(LargeInt a, LargeInt b, LargeInt p, LargeInt s1, LargeInt s2, int method, LargeInt out) {
        BigInteger m = big(p);
        setPadded(out, big(a).multiply(big(b)).mod(m), p);
    }

    /**
     * null is infinity. Equal x with another y (P = -Q), or doubling with y = 0, gives infinity.
     * Otherwise the slope is (3x^2 + a)/2y for doubling or (y2 - y1)/(x2 - x1) for adding, then x3
     * = l^2 - x1 - x2 and y3 = l(x1 - x3) - y1.
     */
    static BigInteger[] primeAdd(BigInteger[] P, BigInteger[] Q, BigInteger a, BigInteger p) {
        if (P == null)
            return Q;
        if (Q == null)
            return P;
        BigInteger l;
        if (P[0].equals(Q[0])) {
            if (!P[1].equals(Q[1]) || P[1].signum() == 0)
                return null;
            l = P[0].multiply(P[0]).multiply(THREE).add(a).multiply(P[1].shiftLeft(1).modInverse(p)).mod(p);
        } else {
            l = Q[1].subtract(P[1]).multiply(Q[0].subtract(P[0]).modInverse(p)).mod(p);
        }
        BigInteger x = l.multiply(l).subtract(P[0]).subtract(Q[0]).mod(p);
        BigInteger y = l.multiply(P[0].subtract(x)).subtract(P[1]).mod(p);
        return new BigInteger[]{x, y};
    }

    /** (outX, outY) = k * (x, y) on y^2 = x^3 + ax + b over GF(p). */
    public static void ladder25519(LargeInt x, LargeInt y, LargeInt p, LargeInt a, LargeInt k, int method, LargeInt outX, LargeInt outY) {
        BigInteger m = big(p);
        BigInteger av = big(a);
        BigInteger e = big(k);
        BigInteger[] base = {big(x).mod(m), big(y).mod(m)};
        BigInteger[] r = null;
        // k = 5 (binary 101) goes P, 2P, then 4P + P = 5P; k = 0 runs no step and gives infinity.
        for (int i = e.bitLength() - 1; i >= 0; i--) {
            r = primeAdd(r, r, av, m);
            if (e.testBit(i))
                r = primeAdd(r, base, av, m);
        }
        if (r == null) {
            setInfinity(outX, outY);
            return;
        }
        setPadded(outX, r[0], p);
        setPadded(outY, r[1], p);
    }

    /** Whether (x, y) lies on y^2 = x^3 + ax + b over GF(p). */
    public static boolean addPointsOdd(LargeInt x, LargeInt y, LargeInt a, LargeInt b, LargeInt p, int method) {
        BigInteger m = big(p), xv = big(x), yv = big(y);
        // Horner form: (x^2 + a)x + b is x^3 + ax + b.
        BigInteger rhs = xv.multiply(xv).add(big(a)).multiply(xv).add(big(b)).mod(m);
        return yv.multiply(yv).mod(m).equals(rhs);
    }

    /**
     * Gives a root only when n is a square mod the odd prime p; otherwise the result is no root,
     * so callers square it back as recoverY does.
     */
    static BigInteger sqrtModP(BigInteger n, BigInteger p) {
        n = n.mod(p);
        if (n.signum() == 0)
            return n;
        // For p ≡ 3 mod 4, n^((p+1)/4) is a root: p = 7, n = 2 gives 4, and 4^2 = 16 ≡ 2.
        if (p.testBit(0) && p.testBit(1))
            return n.modPow(p.add(BigInteger.ONE).shiftRight(2), p);
        // Tonelli-Shanks
        BigInteger q = p.subtract(BigInteger.ONE);
        int s = q.getLowestSetBit();
        q = q.shiftRight(s);
        BigInteger z = TWO;
        BigInteger half = p.subtract(BigInteger.ONE).shiftRight(1);
        // By Euler's criterion, z^((p-1)/2) is 1 for squares, so this stops at the first
        // non-square counting up from 2.
        while (z.modPow(half, p).equals(BigInteger.ONE))
            z = z.add(BigInteger.ONE);
        BigInteger c = z.modPow(q, p);
        BigInteger r = n.modPow(q.add(BigInteger.ONE).shiftRight(1), p);
        BigInteger t = n.modPow(q, p);
        int mm = s;
        while (!t.equals(BigInteger.ONE)) {
            int i = 0;
            BigInteger t2 = t;
            // Finds the least i with t^(2^i) = 1; reaching mm means n is not a square, and r is
            // returned unchecked.
            while (!t2.equals(BigInteger.ONE)) {
                t2 = t2.multiply(t2).mod(p);
                if (++i == mm)
                    return r;
            }
            BigInteger bb = c.modPow(BigInteger.ONE.shiftLeft(mm - i - 1), p);
            r = r.multiply(bb).mod(p);
            c = bb.multiply(bb).mod(p);
            t = t.multiply(c).mod(p);
            mm = i;
        }
        return r;
    }

    /** y for x on y^2 = x^3 + ax + b over GF(p), with y's low bit equal to bit; false if x is not on the curve. */
    public static boolean recoverY(int bit, LargeInt x, LargeInt a, LargeInt b, LargeInt p, int method, LargeInt outY) {
        BigInteger m = big(p), xv = big(x);
        BigInteger rhs = xv.multiply(xv).add(big(a)).multiply(xv).add(big(b)).mod(m);
        BigInteger yv = sqrtModP(rhs, m);
        if (!yv.multiply(yv).mod(m).equals(rhs))
            return false;
        // For odd p the other root, p - y, has the opposite parity: with p = 7 and root 4, bit 1
        // picks 3.
        if ((yv.testBit(0) ? 1 : 0) != bit)
            yv = m.subtract(yv).mod(m);
        setPadded(outY, yv, p);
        return true;
    }

    static BigInteger gfReduce(BigInteger a, BigInteger f) {
        int m = f.bitLength() - 1;
        // Cancels the top term with a shifted f until the degree is below m. With f = 1011 (x^3 +
        // x + 1), 10000 xor 10110 = 110, so x^4 becomes x^2 + x.
        while (a.bitLength() - 1 >= m)
            a = a.xor(f.shiftLeft(a.bitLength() - 1 - m));
        return a;
    }

    static BigInteger gfMul(BigInteger a, BigInteger b, BigInteger f) {
        BigInteger r = BigInteger.ZERO;
        // Reduction comes once at the end, so r may reach nearly twice f's degree.
        for (int i = b.bitLength() - 1; i >= 0; i--) {
            r = r.shiftLeft(1);
            if (b.testBit(i))
                r = r.xor(a);
        }
        return gfReduce(r, f);
    }

    static BigInteger gfInv(BigInteger a, BigInteger f) {
        // Extended Euclid over GF(2)[x], keeping g1·a ≡ u and g2·a ≡ v mod f. With f = 1011 and a
        // = 10: swap, u = 11, g1 = 100; then u = 1, g1 = 101, so x^-1 = x^2 + 1.
        BigInteger u = gfReduce(a, f), v = f, g1 = BigInteger.ONE, g2 = BigInteger.ZERO;
        if (u.signum() == 0)
            throw new ArithmeticException("not invertible");
        while (!u.equals(BigInteger.ONE)) {
            int j = u.bitLength() - v.bitLength();
            if (j < 0) {
                BigInteger t = u; u = v; v = t;
                t = g1; g1 = g2; g2 = t;
                j = -j;
            }
            u = u.xor(v.shiftLeft(j));
            g1 = g1.xor(g2.shiftLeft(j));
        }
        return gfReduce(g1, f);
    }

    /** out = a + b in GF(2^m). */
    public static void modMultiply(LargeInt a, LargeInt b, LargeInt p, LargeInt out) {
        setPadded(out, big(a).xor(big(b)), p);
    }

    /** out = a / b in GF(2^m). */
    public static void modDivide(LargeInt a, LargeInt b, LargeInt p, LargeInt out) {
        BigInteger f = big(p);
        setPadded(out, gfMul(big(a), gfInv(big(b), f), f), p);
    }

    /** out = a^2 in GF(2^m). */
    public static void modSqrt(LargeInt a, LargeInt p, int method, LargeInt out) {
        BigInteger f = big(p), v = big(a);
        setPadded(out, gfMul(v, v, f), p);
    }

    /** out = a * b in GF(2^m); scratch is not needed. */
    public static void invSqrtStep(LargeInt a, LargeInt b, LargeInt p, int method, LargeInt scratch, LargeInt out) {
        setPadded(out, gfMul(big(a), big(b), big(p)), p);
    }

    /**
     * Here -P is (x, x + y), so equal x with another y, or doubling at x = 0, gives infinity.
     * Doubling uses l = x + y/x and x3 = l^2 + l + a; adding uses l = (y1 + y2)/(x1 + x2) and x3 =
     * l^2 + l + x1 + x2 + a. Both then take y3 = l(x1 + x3) + x3 + y1.
     */
    static BigInteger[] binaryAdd(BigInteger[] P, BigInteger[] Q, BigInteger a, BigInteger f) {
        if (P == null)
            return Q;
        if (Q == null)
            return P;
        BigInteger l, x;
        if (P[0].equals(Q[0])) {
            if (!P[1].equals(Q[1]) || P[0].signum() == 0)
                return null;
            l = P[0].xor(gfMul(P[1], gfInv(P[0], f), f));
            x = gfMul(l, l, f).xor(l).xor(a);
        } else {
            l = gfMul(P[1].xor(Q[1]), gfInv(P[0].xor(Q[0]), f), f);
            x = gfMul(l, l, f).xor(l).xor(P[0]).xor(Q[0]).xor(a);
        }
        BigInteger y = gfMul(l, P[0].xor(x), f).xor(x).xor(P[1]);
        return new BigInteger[]{x, y};
    }

    /** (outX, outY) = k * (x, y) on y^2 + xy = x^3 + ax^2 + b over GF(2^m) with polynomial p. */
    public static void ladder448(LargeInt x, LargeInt y, LargeInt a, LargeInt b, LargeInt p, LargeInt k, int method, LargeInt outX, LargeInt outY) {
        BigInteger f = big(p);
        BigInteger av = big(a);
        BigInteger e = big(k);
        BigInteger[] base = {gfReduce(big(x), f), gfReduce(big(y), f)};
        BigInteger[] r = null;
        for (int i = e.bitLength() - 1; i >= 0; i--) {
            r = binaryAdd(r, r, av, f);
            if (e.testBit(i))
                r = binaryAdd(r, base, av, f);
        }
        if (r == null) {
            setInfinity(outX, outY);
            return;
        }
        setPadded(outX, r[0], p);
        setPadded(outY, r[1], p);
    }

    /** Whether (x, y) lies on y^2 + xy = x^3 + ax^2 + b over GF(2^m). */
    public static boolean addPoints(LargeInt x, LargeInt y, LargeInt a, LargeInt b, LargeInt p, int method) {
        BigInteger f = big(p), xv = big(x), yv = big(y);
        BigInteger x2 = gfMul(xv, xv, f);
        BigInteger lhs = gfMul(yv, yv, f).xor(gfMul(xv, yv, f));
        BigInteger rhs = gfMul(x2, xv, f).xor(gfMul(big(a), x2, f)).xor(gfReduce(big(b), f));
        return lhs.equals(rhs);
    }

    /** y for x on the binary curve, with the low bit of y/x equal to bit (SEC 1, 2.3.4). */
    public static boolean recoverYPoly(int bit, LargeInt x, LargeInt a, LargeInt b, LargeInt p, int method, LargeInt outY) {
        BigInteger f = big(p), xv = gfReduce(big(x), f), bv = gfReduce(big(b), f);
        int m = f.bitLength() - 1;
        // At x = 0 the equation is y^2 = b, whose root is b squared m - 1 times, that is
        // b^(2^(m-1)).
        if (xv.signum() == 0) {
            BigInteger yv = bv;
            for (int i = 1; i < m; i++)
                yv = gfMul(yv, yv, f);
            setPadded(outY, yv, p);
            return true;
        }
        BigInteger xInv = gfInv(xv, f);
        // Putting y = xz gives z^2 + z = x + a + b/x^2, which is beta.
        BigInteger beta = xv.xor(big(a)).xor(gfMul(bv, gfMul(xInv, xInv, f), f));
        if ((m & 1) == 0)
            return false;
        // Half-trace solves z^2 + z = beta for odd m.
        BigInteger z = beta, t = beta;
        for (int i = 1; i <= (m - 1) / 2; i++) {
            // t^2 * t^2 is t^4, so z sums beta^(4^j) for j = 0 to (m - 1)/2.
            t = gfMul(gfMul(t, t, f), gfMul(t, t, f), f);
            z = z.xor(t);
        }
        // If the check fails, the equation has no solution and x gives no point.
        if (!gfMul(z, z, f).xor(z).equals(beta))
            return false;
        // The other solution is z + 1, so flipping bit 0 picks the one that matches bit.
        if ((z.testBit(0) ? 1 : 0) != bit)
            z = z.xor(BigInteger.ONE);
        setPadded(outY, gfMul(xv, z, f), p);
        return true;
    }

    /** Low bit of y/x (0 when x is 0): the compressed-point flag for a binary curve. */
    public static int compressionBit(LargeInt x, LargeInt y, LargeInt p, int method) {
        BigInteger f = big(p), xv = big(x);
        if (xv.signum() == 0)
            return 0;
        return gfMul(big(y), gfInv(xv, f), f).testBit(0) ? 1 : 0;
    }

    /** f = x^m + x^k1 + x^k2 + x^k3 + 1 (a trinomial when k2 and k3 are 0). */
    public static void buildModulus(LargeInt f, int m, int k1, int k2, int k3) {
        // Bit 0 comes from ONE, so the constant term is always there, and a k2 or k3 of 0 adds
        // nothing; x^233 + x^74 + 1 is m 233, k1 74, k2 and k3 0.
        BigInteger v = BigInteger.ONE.setBit(m).setBit(k1);
        if (k2 > 0)
            v = v.setBit(k2);
        if (k3 > 0)
            v = v.setBit(k3);
        f.set(v);
    }

    /** Inverse of buildModulus: m, then the middle terms from the lowest up (0 where absent). */
    public static void extractTerms(LargeInt f, int[] m, int[] k1, int[] k2, int[] k3) {
        BigInteger v = big(f);
        int[] terms = new int[3];
        int n = 0;
        // Keeps up to three set bits, counting up from bit 1. So x^163 + x^7 + x^6 + x^3 + 1 gives
        // k1 3, k2 6, k3 7, which may not be the order given to buildModulus. Each array is a
        // one-slot result.
        for (int i = 1; i < v.bitLength() - 1 && n < 3; i++)
            if (v.testBit(i))
                terms[n++] = i;
        m[0] = v.bitLength() - 1;
        k1[0] = terms[0];
        k2[0] = terms[1];
        k3[0] = terms[2];
    }
}
