/*
 * Holds key material of one of four kinds, chosen by state: RSA private parameters for 1, a
 * DsaKeyParams set for 2, keyBlockA for 3 and keyBlockB for 4. hasCompleteKeyData checks the
 * fields the current state needs, and each copy method first demands its own state and then
 * returns a new holder that shares its byte arrays with the stored one. copyPublicKey and
 * copyPrivateKey also fill in values that can be derived: a missing baseB, and missing CRT
 * exponents and coefficient. reset returns everything to state 0 with empty holders and no
 * attributes.
 */
package app.format;

import java.math.BigInteger;
import java.util.Hashtable;

public class HandshakeState {

    public DsaKeyParams publicKey = new DsaKeyParams();

    public KeyBundle2 keyBlockA = new KeyBundle2();
    public RsaKeyParams2 rsaPrivate = new RsaKeyParams2();
    public KeyBundle2 keyBlockB = new KeyBundle2();

    /**
     * 0 after reset and matches no kind; 1 to 4 select which holder the other methods use.
     */
    public int state;
    public Hashtable attributes = new Hashtable<>();

    public HandshakeState() {
        this.reset();
    }

    public boolean isStateOne() {
        return this.state == 1;
    }

    public boolean isStateTwo() {
        return this.state == 2;
    }

    public boolean isStateThree() {
        return this.state == 3;
    }

    public boolean isStateFour() {
        return this.state == 4;
    }

    public void reset() {
        this.state = 0;
        this.rsaPrivate = new RsaKeyParams2();
        this.publicKey = new DsaKeyParams();
        this.keyBlockA = new KeyBundle2();
        this.keyBlockB = new KeyBundle2();
        this.attributes.clear();
    }

    /**
     * A field counts as present only when non-null and non-empty. State 1 needs the modulus plus
     * either the private exponent or all four CRT parts, but not the CRT coefficient; any other
     * state gives false.
     */
    public boolean hasCompleteKeyData() {
        switch (this.state) {
            case 1: {
                RsaKeyParams2 r = this.rsaPrivate;
                if (r.modulus == null || r.modulus.length <= 0) return false;
                return (r.privateExponent != null && r.privateExponent.length > 0)
                        || (r.prime1 != null && r.prime1.length > 0
                            && r.prime2 != null && r.prime2.length > 0
                            && r.exponent1 != null && r.exponent1.length > 0
                            && r.exponent2 != null && r.exponent2.length > 0);
            }
            case 2: {
                DsaKeyParams d = this.publicKey;
                if (d.modulus == null || d.modulus.length <= 0) return false;
                if (d.primeP == null || d.primeP.length <= 0) return false;
                if (d.baseA == null || d.baseA.length <= 0) return false;
                return d.baseC != null && d.baseC.length > 0;
            }
            case 3: {
                KeyBundle2 k = this.keyBlockA;
                return k.sourceBytes != null && k.sourceBytes.length > 0;
            }
            case 4: {
                KeyBundle2 k = this.keyBlockB;
                return k.privateKey != null && k.privateKey.length > 0;
            }
            default:
                return false;
        }
    }

    /**
     * The presence check and the lookup build two separate key strings; if the first is absent the
     * result is the empty string, and if the second is absent Hashtable.get gives null.
     */
    public String getAttribute() {
        String key = IntFormatter.formatTriple(21015, 12, 77);
        if (!this.attributes.containsKey(key)) {
            return "";
        }
        key = IntFormatter.formatTriple(21027, 12, 112);
        return (String) this.attributes.get(key);
    }

    /**
     * Unlike the other copy methods, completeness here is judged by KeyBundle2.hasInput rather
     * than hasCompleteKeyData.
     */
    public KeyBundle2 copyKeyBlockB() {
        if (this.state != 4) {
            throw new CryptoException(288, IntFormatter.formatTriple(20742, 58, 100));
        }
        KeyBundle2 k = this.keyBlockB;
        if (!k.hasInput()) {
            throw new CryptoException(288, IntFormatter.formatTriple(20703, 39, 39));
        }
        // Only references are copied, so the copy and keyBlockB share the same arrays and params
        // object.
        KeyBundle2 copy = new KeyBundle2();
        copy.keyType = k.keyType;
        copy.params = k.params;
        copy.publicKey = k.publicKey;
        copy.privateKey = k.privateKey;
        return copy;
    }

    public KeyBundle2 copyKeyBlockA() {
        if (this.state != 3) {
            throw new CryptoException(288, IntFormatter.formatTriple(20549, 58, 24));
        }
        if (!this.hasCompleteKeyData()) {
            throw new CryptoException(288, IntFormatter.formatTriple(20510, 39, 42));
        }
        KeyBundle2 copy = new KeyBundle2();
        KeyBundle2 k = this.keyBlockA;
        copy.keyType = k.keyType;
        copy.params = k.params;
        copy.firstPart = k.firstPart;
        copy.secondPart = k.secondPart;
        copy.sourceBytes = k.sourceBytes;
        return copy;
    }

    public DsaKeyParams copyPublicKey() {
        if (this.state != 2) {
            throw new CryptoException(288, IntFormatter.formatTriple(20398, 54, 68));
        }
        if (!this.hasCompleteKeyData()) {
            throw new CryptoException(288, IntFormatter.formatTriple(20361, 37, 56));
        }
        DsaKeyParams result = new DsaKeyParams();
        // computeDerivedValue is given this.publicKey itself, so a computed baseB is written into
        // the stored holder too, and the reassignment stores the same object.
        DsaKeyParams copy = this.computeDerivedValue(this.publicKey);
        this.publicKey = copy;
        result.modulus = copy.modulus;
        result.primeP = copy.primeP;
        result.baseA = copy.baseA;
        result.baseB = copy.baseB;
        result.baseC = copy.baseC;
        return result;
    }

    /**
     * From copyPublicKey, params and this.publicKey are the same object. When baseB is absent it
     * becomes baseA raised to baseC modulo params.modulus. Example: baseA 2, baseC 5 and modulus
     * 11 give 32 mod 11 = 10, stored as {0x0A}.
     */
    public final DsaKeyParams computeDerivedValue(DsaKeyParams params) {
        DsaKeyParams d = this.publicKey;
        if (d.modulus == null || d.primeP == null || params.baseA == null) {
            String errorMsg = IntFormatter.formatTriple(20917, 47, 62);
            throw new CryptoException(280, errorMsg);
        }
        if (params.baseB == null && params.baseC == null) {
            String errorMsg = IntFormatter.formatTriple(20964, 51, 93);
            throw new CryptoException(280, errorMsg);
        }
        if (params.baseB == null) {
            // The sign argument 1 reads each array as an unsigned big-endian magnitude.
            BigInteger g = new BigInteger(1, params.baseA);
            BigInteger p = new BigInteger(1, params.modulus);
            BigInteger x = new BigInteger(1, params.baseC);
            BigInteger result = g.modPow(x, p);
            // toByteArray is two's complement, so a value with its top bit set gains a leading
            // zero byte, e.g. 200 becomes {0x00, 0xC8}.
            params.baseB = result.toByteArray();
        }
        return params;
    }

    public RsaKeyParams2 copyPrivateKey() {
        if (this.state != 1) {
            throw new CryptoException(288, IntFormatter.formatTriple(20202, 54, 108));
        }
        if (!this.hasCompleteKeyData()) {
            throw new CryptoException(288, IntFormatter.formatTriple(20165, 37, 34));
        }

        RsaKeyParams2 copy = new RsaKeyParams2();
        RsaKeyParams2 src = this.rsaPrivate;
        copy.publicExponent = src.publicExponent;
        copy.modulus = src.modulus;
        copy.prime1 = src.prime1;
        copy.prime2 = src.prime2;
        copy.exponent1 = src.exponent1;
        copy.exponent2 = src.exponent2;
        copy.crtCoefficient = src.crtCoefficient;
        copy.privateExponent = src.privateExponent;

        // hasCompleteKeyData accepts CRT parts with neither exponent; the second check here
        // rejects that case.
        if (copy.modulus == null) {
            String errorMsg = IntFormatter.formatTriple(20800, 34, 72);
            throw new CryptoException(280, errorMsg);
        }
        if (copy.publicExponent == null && copy.privateExponent == null) {
            String errorMsg = IntFormatter.formatTriple(20834, 51, 78);
            throw new CryptoException(280, errorMsg);
        }

        // Derive missing CRT components from the private exponent and the primes.
        if (copy.privateExponent != null && copy.publicExponent != null && copy.prime1 != null && copy.prime2 != null) {
            // The condition also requires publicExponent, so without it missing CRT fields are
            // returned as null.
            try {
                BigInteger privateExponent = new BigInteger(1, copy.privateExponent);
                BigInteger p = new BigInteger(1, copy.prime1);
                BigInteger q = new BigInteger(1, copy.prime2);

                // Example: p 11, q 7 and private exponent 37 give exponent1 37 mod 10 = 7,
                // exponent2 37 mod 6 = 1 and coefficient 8, since 7 × 8 = 56 ≡ 1 mod 11.
                if (copy.exponent1 == null) {
                    BigInteger p1 = p.subtract(BigInteger.ONE);
                    BigInteger x = privateExponent.mod(p1);
                    copy.exponent1 = x.toByteArray();
                }
                if (copy.exponent2 == null) {
                    BigInteger q1 = q.subtract(BigInteger.ONE);
                    BigInteger y = privateExponent.mod(q1);
                    copy.exponent2 = y.toByteArray();
                }
                if (copy.crtCoefficient == null) {
                    BigInteger t = q.modInverse(p);
                    copy.crtCoefficient = t.toByteArray();
                }
            } catch (Exception e) {
                String errorMsg = IntFormatter.formatTriple(20885, 32, 10);
                throw new CryptoException(280, errorMsg);
            }
        }
        return copy;
    }
}
