/*
 * Converts keys and certificates between their stored forms (PEM, DER, PKCS#8, OpenSSH, PuTTY,
 * JSON Web Key, SSH wire data) and the key data of a HandshakeState, whose state field selects
 * which block holds the numbers. Readers fill that block from parsed input, createKeyParams turns
 * it into JCA private and public keys, and fillFromKeys goes the other way, so PKCS#8 reading,
 * exporting and certificate creation all pass through JCA key objects. Other helpers map OIDs to
 * names, print and normalize distinguished names, read and write ASN.1 times, compute hex digests,
 * verify and create certificate signatures, and pick a key store implementation by store type.
 * Apart from the nested SSH reader every member is static, and most library failures come back
 * wrapped in CryptoException.
 */
package app.format;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.EdECPrivateKey;
import java.security.interfaces.EdECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EdECPoint;
import java.security.spec.EdECPrivateKeySpec;
import java.security.spec.EdECPublicKeySpec;
import java.security.spec.NamedParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;
import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.jcajce.interfaces.EdDSAPrivateKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Certificate and key helpers for the key stores: PEM and DER reading, key data (HandshakeState:
 * state 1 RSA, 2 DSA, 3 EC, 4 Edwards) to and from JCA keys, names, digests and signatures.
 */
public class CertUtil {

    /**
     * A PEM block. Groups: 3 label, 5 label without a TRUSTED prefix, 7 Proc-Type value (empty
     * when absent), 8 the other header lines, 9 the base64 body.
     */
    public static PatternWrapper pemPattern = new PatternWrapper(
            "(-----BEGIN (X509 )?((TRUSTED )?([A-Z0-9 ]*?)))-----[ \\t]*\\r?\\n"
            + "((?:Proc-Type: ?)?((?:\\d,[A-Z-]+)?)\\s*((?:[A-Za-z-]+: ?[^\\r\\n]*\\r?\\n)*))\\s*"
            + "([A-Za-z0-9+/=\\s]*?)\\s*-----END [A-Z0-9 ]*-----", 0);

    /** A one-line SSH public key (RFC 4253, RFC 5656, RFC 8709). Group 6 is the base64 key blob. */
    public static PatternWrapper keyPattern = new PatternWrapper(
            "((ssh-(rsa|dss|ed25519|ed448))|(ecdsa-sha2-nistp(256|384|521)))\\s+([A-Za-z0-9+/=]+)", 0);

    public static String messagePrefix = "";
    public static final String DEFAULT_LABEL = "";

    // RFC 5480 and RFC 8410 curve and key OIDs
    static final String P256 = "1.2.840.10045.3.1.7";
    static final String P384 = "1.3.132.0.34";
    static final String P521 = "1.3.132.0.35";

    /** Hex text of the encodings of the given elements, in order. */
    public static String toHex(Vector elements) {
        // Each element must be a TlvReader, or the cast fails. Encodings are hexed one after
        // another with no separator, so elements encoding to 30 00 and 05 00 give "30000500"; an
        // empty Vector gives "".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < elements.size(); i++) {
            sb.append(toHex(((TlvReader) elements.get(i)).toBytes()));
        }
        return sb.toString();
    }

    /**
     * Each byte becomes two lowercase digits, high nibble first; masking with 15 after the shift
     * undoes sign extension, so the byte -85 (0xAB) gives "ab". findCertificateIndex relies on the
     * lowercase output.
     */
    public static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        }
        return sb.toString();
    }

    /** Lower-case hex digest of data with the named algorithm. */
    public static String hashHex(String algorithm, byte[] data) {
        // The name goes straight to MessageDigest, so it must be a JCA digest name; an unknown
        // name or any other failure is wrapped in CryptoException.
        try {
            return toHex(MessageDigest.getInstance(algorithm).digest(data));
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    /** Reads a whole file; a missing file gives an empty array. */
    public static byte[] readFileBytes2(String path) {
        // Only a regular file counts; a directory or a missing path gives the shared empty array
        // instead of an exception.
        File file = new File(path);
        if (!file.isFile()) {
            return Environment2.EMPTY_BYTES;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            // The buffer is sized from the length seen before reading. The loop repeats reads
            // because one read may return fewer bytes than asked; if the stream ends early the
            // loop stops and the remaining bytes stay zero.
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            while (off < data.length) {
                int n = in.read(data, off, data.length - off);
                if (n < 0) break;
                off += n;
            }
            return data;
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    /** DER passes through; anything else is read as base64 text. */
    public static byte[] decode(byte[] data) {
        // A non-empty input that BerBuffer accepts as a complete encoding is returned as the same
        // array; everything else, an empty array included, goes through the base64 transform of
        // ByteUtil.
        if (data.length > 0 && BerBuffer.isWellFormed(data)) {
            return data;
        }
        return ByteUtil.transform(1, data, 0, data.length);
    }

    /** A PEM block written on one line is given back with its line breaks; otherwise "". */
    public static String toPem(String text) {
        // The backreference makes the END label repeat the BEGIN label, and matches() on the
        // trimmed text means nothing may surround the block. Whitespace inside the body is removed
        // and the body rewrapped at 64 characters, so a 100-character body becomes one line of 64
        // and one of 36.
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("-----BEGIN ([A-Z0-9 ]+)-----\\s*([A-Za-z0-9+/=\\s]+?)\\s*-----END \\1-----")
                .matcher(text.trim());
        if (!m.matches()) {
            return "";
        }
        String body = m.group(2).replaceAll("\\s", "");
        StringBuilder sb = new StringBuilder("-----BEGIN ").append(m.group(1)).append("-----\n");
        for (int i = 0; i < body.length(); i += 64) {
            sb.append(body, i, Math.min(body.length(), i + 64)).append('\n');
        }
        return sb.append("-----END ").append(m.group(1)).append("-----\n").toString();
    }

    /** A PEM public key text for a SubjectPublicKeyInfo encoding. */
    public static String encodeKey(byte[] spki) {
        return ByteUtil.bytesToRawString(ByteUtil.buildKeyBlock(spki, "PUBLIC KEY"));
    }

    public static X509Certificate parseCertificate(byte[] data) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(data));
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    /** Store types 2 and 3 are PKCS#12, 4 and 5 JKS. */
    public static KeyStore getKeyStore(int type, String providerName) {
        // Only types 4 and 5 choose JKS; every other type, not only 2 and 3, gets PKCS12. A null
        // or empty provider name uses the platform's provider lookup; otherwise the named provider
        // must be installed, or the failure is wrapped.
        String kind = (type == 4 || type == 5) ? "JKS" : "PKCS12";
        try {
            if (providerName != null && providerName.length() > 0) {
                return KeyStore.getInstance(kind, providerName);
            }
            return KeyStore.getInstance(kind);
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    static String attributeName(String oid) {
        switch (oid) {
            case "2.5.4.3": return "CN";
            case "2.5.4.4": return "SURNAME";
            case "2.5.4.5": return "SERIALNUMBER";
            case "2.5.4.6": return "C";
            case "2.5.4.7": return "L";
            case "2.5.4.8": return "ST";
            case "2.5.4.9": return "STREET";
            case "2.5.4.10": return "O";
            case "2.5.4.11": return "OU";
            case "2.5.4.12": return "T";
            case "2.5.4.42": return "GIVENNAME";
            case "1.2.840.113549.1.9.1": return "E";
            case "0.9.2342.19200300.100.1.1": return "UID";
            case "0.9.2342.19200300.100.1.25": return "DC";
            default: return "OID." + oid;
        }
    }

    /** The text of a directory string by its tag. */
    static String stringValue(TlvReader value) {
        String charset;
        // The low five bits of the tag give the universal string type: BMPString (30) is read as
        // UTF-16BE, UniversalString (28) as UTF-32BE, and the Teletex, Printable, IA5 and Visible
        // types one byte per character as ISO-8859-1. UTF8String and any other tag fall to UTF-8.
        switch (value.expectedTag & 0x1f) {
            case 30: charset = "UTF-16BE"; break;
            case 28: charset = "UTF-32BE"; break;
            case 20: case 19: case 22: case 26: charset = "ISO-8859-1"; break;
            default: charset = "UTF-8";
        }
        return new String(value.value, java.nio.charset.Charset.forName(charset));
    }

    /**
     * A Name (a Vector of Asn1SetOfValues) as "CN=a, O=b" text, in the order of the encoding, or
     * last RDN first when reverse is set. Values of one RDN are joined with " + ".
     */
    public static String toDnString(Vector rdns, boolean reverse) {
        // With reverse set, step n reads index rdns.size() - 1 - n, so the RDNs C=US, O=Org,
        // CN=host print as "CN=host, O=Org, C=US"; without it they keep encoding order. An empty
        // Vector gives "".
        StringBuilder sb = new StringBuilder();
        for (int n = 0; n < rdns.size(); n++) {
            Asn1SetOfValues rdn = (Asn1SetOfValues) rdns.get(reverse ? rdns.size() - 1 - n : n);
            if (sb.length() > 0) sb.append(", ");
            for (int i = 0; i < rdn.size(); i++) {
                Asn1SetItem item = (Asn1SetItem) rdn.get(i);
                if (i > 0) sb.append(" + ");
                // The head codec of each item holds the attribute type OID and its body codec the
                // value; the name comes from attributeName and the text from stringValue.
                sb.append(attributeName(item.headCodec.oidString)).append('=').append(stringValue(item.bodyCodec));
            }
        }
        return sb.toString();
    }

    public static String nameToString(Vector rdns) {
        return toDnString(rdns, false);
    }

    /** Upper-cases a name and drops blanks around separators, so names compare by content. */
    public static String normalizeDn(String name) {
        // Blanks around commas, equals signs, plus signs and semicolons are removed and the whole
        // text upper-cased, so " cn = Bob , o=Acme " becomes "CN=BOB,O=ACME". Values are
        // upper-cased too, so the result suits comparison, not display.
        return name.trim().replaceAll("\\s*([,=+;])\\s*", "$1").toUpperCase();
    }

    /** UTCTime (YYMMDDHHMMSSZ, 1950 to 2049) or GeneralizedTime (YYYYMMDDHHMMSSZ). */
    public static Date toDate(byte[] value, String text) {
        // Non-empty text wins; otherwise the raw value bytes are read one character per byte.
        String t = text != null && text.length() > 0 ? text : ByteUtil.bytesToRawString(value);
        if (t.length() == 13) {
            // Thirteen characters is the UTCTime form; its two-digit year is widened with the 1950
            // to 2049 window, so "491231235959Z" becomes 2049 and "500101000000Z" 1950. Only the
            // first 14 characters are then parsed in UTC, which drops the Z and any fractional
            // seconds of a GeneralizedTime.
            t = (Integer.parseInt(t.substring(0, 2)) < 50 ? "20" : "19") + t;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(t.substring(0, 14));
        } catch (Exception e) {
            // Text that does not parse, or is shorter than 14 characters after widening, is
            // reported as CryptoException with the parser's message.
            throw new CryptoException(446, e.getMessage());
        }
    }

    /** The extensions of a certificate as NamedValues (OID, extnValue, critical). */
    public static Vector extensionsToVector(Asn1SequenceOfEntries extensions) {
        // Each entry is a LayeredCodec: its base codec gives the extension OID and the value of
        // its suffix the extnValue bytes.
        Vector result = new Vector();
        for (int i = 0; i < extensions.size(); i++) {
            LayeredCodec ext = (LayeredCodec) extensions.get(i);
            // The critical flag is optional and defaults to FALSE, so an absent prefix gives
            // false; when present, any non-zero first content byte counts as TRUE.
            boolean critical = ext.prefixDone && ext.prefix.value.length > 0 && ext.prefix.value[0] != 0;
            result.add(new NamedValue(ext.baseCodec.oidString, ext.suffix.value, critical));
        }
        return result;
    }

    /** Signature algorithm names by OID (RFC 3279, RFC 4055, RFC 5758, RFC 8410). */
    public static String algorithmName(String oid) {
        // An OID that is not listed comes back unchanged rather than raising an error.
        switch (oid) {
            case "1.2.840.113549.1.1.4": return "MD5withRSA";
            case "1.2.840.113549.1.1.5": return "SHA1withRSA";
            case "1.2.840.113549.1.1.14": return "SHA224withRSA";
            case "1.2.840.113549.1.1.11": return "SHA256withRSA";
            case "1.2.840.113549.1.1.12": return "SHA384withRSA";
            case "1.2.840.113549.1.1.13": return "SHA512withRSA";
            case "1.2.840.10040.4.3": return "SHA1withDSA";
            case "2.16.840.1.101.3.4.3.1": return "SHA224withDSA";
            case "2.16.840.1.101.3.4.3.2": return "SHA256withDSA";
            case "1.2.840.10045.4.1": return "SHA1withECDSA";
            case "1.2.840.10045.4.3.1": return "SHA224withECDSA";
            case "1.2.840.10045.4.3.2": return "SHA256withECDSA";
            case "1.2.840.10045.4.3.3": return "SHA384withECDSA";
            case "1.2.840.10045.4.3.4": return "SHA512withECDSA";
            case "1.3.101.112": return "Ed25519";
            case "1.3.101.113": return "Ed448";
            default: return oid;
        }
    }

    /** The key algorithm of a SubjectPublicKeyInfo. */
    public static String algorithmOf(AlgorithmCodec spki) {
        // Reads the algorithm OID of the SubjectPublicKeyInfo and maps it through keyAlgorithm, so
        // an unsupported key type fails here with CryptoException.
        return keyAlgorithm(spki.algorithm.tag.oidString);
    }

    static String keyAlgorithm(String oid) {
        // The two Edwards OIDs map to Ed25519 and Ed448, which are also valid KeyFactory names;
        // any other OID is refused with the OID in the error.
        switch (oid) {
            case KeyConstants.RSA_KEY_OID: return "RSA";
            case KeyConstants.DSA_KEY_OID: return "DSA";
            case KeyConstants.EC_KEY_OID: return "EC";
            case KeyConstants.EDWARDS_KEY_OID: return "Ed25519";
            case KeyConstants.EDWARDS_ALT_KEY_OID: return "Ed448";
            default: throw new CryptoException(271, oid);
        }
    }

    public static PublicKey toPublicKey(AlgorithmCodec spki) {
        try {
            // The whole SubjectPublicKeyInfo encoding goes to the KeyFactory of the mapped
            // algorithm. A CryptoException from algorithmOf passes on unchanged so its code
            // survives; other failures, such as a malformed key, are wrapped.
            return KeyFactory.getInstance(algorithmOf(spki)).generatePublic(new X509EncodedKeySpec(spki.toBytes()));
        } catch (CryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    /** Algorithm and size, such as "RSA 2048". */
    public static String describeKey(AlgorithmCodec spki) {
        // The size is the RSA modulus length, the DSA prime p length or the EC field size, so a
        // P-256 key gives "EC 256" and a 2048-bit RSA key "RSA 2048". Edwards keys have no size
        // here and show only the algorithm name.
        PublicKey key = toPublicKey(spki);
        int bits = 0;
        if (key instanceof RSAPublicKey) bits = ((RSAPublicKey) key).getModulus().bitLength();
        else if (key instanceof DSAPublicKey) bits = ((DSAPublicKey) key).getParams().getP().bitLength();
        else if (key instanceof ECPublicKey) bits = ((ECPublicKey) key).getParams().getCurve().getField().getFieldSize();
        return bits > 0 ? key.getAlgorithm() + " " + bits : key.getAlgorithm();
    }

    /**
     * Checks a certificate signature (the BIT STRING content, unused-bit count first) over tbs
     * with the public key of the issuer certificate.
     */
    public static boolean verifySignature(byte[] signature, byte[] tbs, String algorithmOid, Credential issuer) {
        try {
            // The signature algorithm comes from the certificate's signature OID and the verifying
            // key from the certificate bytes of the issuer credential.
            Signature verifier = Signature.getInstance(algorithmName(algorithmOid));
            verifier.initVerify(parseCertificate(issuer.getBytes()).getPublicKey());
            verifier.update(tbs);
            // The BIT STRING content starts with its unused-bits count, which is not part of the
            // signature value, so the copy starts at index 1; a 257-byte content yields a 256-byte
            // RSA signature.
            byte[] sig = new byte[signature.length - 1];
            System.arraycopy(signature, 1, sig, 0, sig.length);
            return verifier.verify(sig);
        } catch (CryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    static byte[] unsigned(BigInteger v) {
        // BigInteger.toByteArray adds a leading zero when the top bit of a positive value is set;
        // that byte is dropped so values are kept as plain unsigned big-endian. 255 gives {0x00,
        // 0xFF} and becomes {0xFF}; zero stays the single byte {0x00}, since the length check
        // keeps one byte.
        byte[] b = v.toByteArray();
        if (b.length > 1 && b[0] == 0) {
            byte[] t = new byte[b.length - 1];
            System.arraycopy(b, 1, t, 0, t.length);
            return t;
        }
        return b;
    }

    /**
     * Signum 1 reads the bytes as a non-negative big-endian number, so {0xFF} is 255, the inverse
     * of unsigned.
     */
    static BigInteger big(byte[] b) {
        return new BigInteger(1, b);
    }

    static byte[] fixed(BigInteger v, int len) {
        // Left-pads with zeros to exactly len bytes, or keeps only the low len bytes of a longer
        // value. For len 3 the value 1 gives {0, 0, 1}. EC coordinates and scalars use this so
        // each has the curve's byte length, 32 for P-256 even when a coordinate's top byte is
        // zero.
        byte[] b = unsigned(v);
        if (b.length == len) return b;
        byte[] t = new byte[len];
        System.arraycopy(b, Math.max(0, b.length - len), t, Math.max(0, len - b.length), Math.min(len, b.length));
        return t;
    }

    static String curveName(int keyType) {
        // keyType 2 is P-521, 1 is P-384 and any other value P-256; fillFromKeys, readTypedKey,
        // curveType and readKeyBlob all produce keyType in this numbering.
        return keyType == 2 ? "secp521r1" : keyType == 1 ? "secp384r1" : "secp256r1";
    }

    static ECParameterSpec curveSpec(int keyType) throws Exception {
        // The named curve is expanded into explicit domain parameters through the platform's EC
        // AlgorithmParameters, as ECPrivateKeySpec and ECPublicKeySpec need.
        AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
        params.init(new ECGenParameterSpec(curveName(keyType)));
        return params.getParameterSpec(ECParameterSpec.class);
    }

    /** Fills key data from JCA keys; either may be null. */
    static void fillFromKeys(HandshakeState hs, PrivateKey priv, PublicKey pub) {
        // A CRT private key is tested first and fills all eight RSA fields; a plain RSA public key
        // only fills modulus and public exponent. When a CRT private key is given, the public key
        // is not read, since the private one carries the same modulus and exponent.
        if (priv instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey k = (RSAPrivateCrtKey) priv;
            hs.state = 1;
            hs.rsaPrivate.modulus = unsigned(k.getModulus());
            hs.rsaPrivate.publicExponent = unsigned(k.getPublicExponent());
            hs.rsaPrivate.privateExponent = unsigned(k.getPrivateExponent());
            hs.rsaPrivate.prime1 = unsigned(k.getPrimeP());
            hs.rsaPrivate.prime2 = unsigned(k.getPrimeQ());
            hs.rsaPrivate.exponent1 = unsigned(k.getPrimeExponentP());
            hs.rsaPrivate.exponent2 = unsigned(k.getPrimeExponentQ());
            hs.rsaPrivate.crtCoefficient = unsigned(k.getCrtCoefficient());
        } else if (pub instanceof RSAPublicKey) {
            hs.state = 1;
            hs.rsaPrivate.modulus = unsigned(((RSAPublicKey) pub).getModulus());
            hs.rsaPrivate.publicExponent = unsigned(((RSAPublicKey) pub).getPublicExponent());
        } else if (priv instanceof DSAPrivateKey || pub instanceof DSAPublicKey) {
            java.security.interfaces.DSAParams p = priv instanceof DSAPrivateKey
                    ? ((DSAPrivateKey) priv).getParams() : ((DSAPublicKey) pub).getParams();
            hs.state = 2;
            hs.publicKey.modulus = unsigned(p.getP());
            hs.publicKey.primeP = unsigned(p.getQ());
            hs.publicKey.baseA = unsigned(p.getG());
            if (priv instanceof DSAPrivateKey) {
                BigInteger x = ((DSAPrivateKey) priv).getX();
                // With a private key, y is recomputed as g^x mod p instead of read from the public
                // key, so the stored public value always matches x; for g 2, x 3 and p 11 it is 8.
                hs.publicKey.baseC = unsigned(x);
                hs.publicKey.baseB = unsigned(p.getG().modPow(x, p.getP()));
            } else {
                hs.publicKey.baseB = unsigned(((DSAPublicKey) pub).getY());
            }
        } else if (priv instanceof ECPrivateKey || pub instanceof ECPublicKey) {
            ECParameterSpec spec = priv instanceof ECPrivateKey
                    ? ((ECPrivateKey) priv).getParams() : ((ECPublicKey) pub).getParams();
            // The coordinate length is the field size rounded up to bytes: 256 bits gives 32, 384
            // gives 48 and 521 gives 66. Field sizes over 384 select keyType 2, over 256 keyType
            // 1, and others 0.
            int bits = spec.getCurve().getField().getFieldSize();
            int len = (bits + 7) / 8;
            hs.state = 3;
            hs.keyBlockA.keyType = bits > 384 ? 2 : bits > 256 ? 1 : 0;
            if (priv instanceof ECPrivateKey) {
                hs.keyBlockA.sourceBytes = fixed(((ECPrivateKey) priv).getS(), len);
            }
            if (pub instanceof ECPublicKey) {
                hs.keyBlockA.firstPart = fixed(((ECPublicKey) pub).getW().getAffineX(), len);
                hs.keyBlockA.secondPart = fixed(((ECPublicKey) pub).getW().getAffineY(), len);
            }
        } else if (priv instanceof EdECPrivateKey || pub instanceof EdECPublicKey) {
            String curve = priv instanceof EdECPrivateKey
                    ? ((EdECPrivateKey) priv).getParams().getName() : ((EdECPublicKey) pub).getParams().getName();
            // Ed448 values are 57 bytes and every other curve is treated as Ed25519 with 32 bytes;
            // keyType is 4 for Ed448 and 3 otherwise, the numbering createKeyParams and the SSH
            // and JWK readers share.
            int len = curve.equalsIgnoreCase("Ed448") ? 57 : 32;
            hs.state = 4;
            hs.keyBlockB.keyType = len == 57 ? 4 : 3;
            if (priv instanceof EdECPrivateKey) {
                hs.keyBlockB.privateKey = ((EdECPrivateKey) priv).getBytes().orElse(null);
            }
            if (pub instanceof EdECPublicKey) {
                // RFC 8032 encoding: y little-endian with the sign of x in the top bit
                EdECPoint point = ((EdECPublicKey) pub).getPoint();
                // y is fixed to len bytes big-endian, reversed to little-endian, and the parity of
                // x goes into the top bit of the last byte, index 31 for Ed25519; createKeyParams
                // undoes exactly these steps.
                byte[] y = fixed(point.getY(), len);
                byte[] le = new byte[len];
                for (int i = 0; i < len; i++) le[i] = y[len - 1 - i];
                if (point.isXOdd()) le[len - 1] |= (byte) 0x80;
                hs.keyBlockB.publicKey = le;
            }
        } else {
            // The error names the private key's algorithm, or else the text of the public key,
            // which is "null" when neither key was given.
            throw new CryptoException(271, priv != null ? priv.getAlgorithm() : String.valueOf(pub));
        }
    }

    /** JCA keys for key data; the public key is derived where the data allows. */
    public static KeyParams createKeyParams(HandshakeState hs, String providerName) {
        KeyParams params = new KeyParams();
        params.keyType = hs.state;
        try {
            switch (hs.state) {
                case 1: {
                    RsaKeyParams2 r = hs.rsaPrivate;
                    // Without a modulus there is no RSA key and null is returned. The private key
                    // is built only when the private exponent and first prime are present, and
                    // then all CRT fields are needed, since big reads each of them.
                    KeyFactory f = AsymmetricKeyHolder.getKeyFactory("RSA", providerName);
                    if (r.modulus == null) return null;
                    params.modulus = big(r.modulus);
                    params.publicKey = f.generatePublic(new RSAPublicKeySpec(big(r.modulus), big(r.publicExponent)));
                    if (r.privateExponent != null && r.prime1 != null) {
                        params.privateKey = f.generatePrivate(new RSAPrivateCrtKeySpec(big(r.modulus), big(r.publicExponent),
                                big(r.privateExponent), big(r.prime1), big(r.prime2), big(r.exponent1),
                                big(r.exponent2), big(r.crtCoefficient)));
                    }
                    return params;
                }
                case 2: {
                    DsaKeyParams d = hs.publicKey;
                    KeyFactory f = AsymmetricKeyHolder.getKeyFactory("DSA", providerName);
                    if (d.modulus == null) return null;
                    params.modulus = big(d.modulus);
                    params.order = big(d.primeP);
                    params.generator = big(d.baseA);
                    // A private key is built only when x is present. The public value comes from
                    // the stored y when set, else is computed as g^x mod p, so data holding x
                    // alone still gives both keys.
                    if (d.baseC != null) {
                        params.privateKey = f.generatePrivate(new DSAPrivateKeySpec(big(d.baseC), big(d.modulus), big(d.primeP), big(d.baseA)));
                    }
                    BigInteger y = d.baseB != null ? big(d.baseB) : big(d.baseA).modPow(big(d.baseC), big(d.modulus));
                    params.publicKey = f.generatePublic(new DSAPublicKeySpec(y, big(d.modulus), big(d.primeP), big(d.baseA)));
                    return params;
                }
                case 3: {
                    KeyBundle2 k = hs.keyBlockA;
                    KeyFactory f = AsymmetricKeyHolder.getKeyFactory("EC", providerName);
                    // The curve spec comes from keyType; each half of the key is built only from
                    // the parts present, and null is returned when neither was.
                    ECParameterSpec spec = curveSpec(k.keyType);
                    if (k.sourceBytes != null) {
                        params.privateKey = f.generatePrivate(new ECPrivateKeySpec(big(k.sourceBytes), spec));
                    }
                    if (k.firstPart != null && k.secondPart != null) {
                        params.publicKey = f.generatePublic(new ECPublicKeySpec(new ECPoint(big(k.firstPart), big(k.secondPart)), spec));
                    }
                    return params.privateKey == null && params.publicKey == null ? null : params;
                }
                case 4: {
                    KeyBundle2 k = hs.keyBlockB;
                    // keyType 4 selects Ed448 and any other value Ed25519; the spec name doubles
                    // as the KeyFactory algorithm.
                    NamedParameterSpec spec = k.keyType == 4 ? NamedParameterSpec.ED448 : NamedParameterSpec.ED25519;
                    KeyFactory f = AsymmetricKeyHolder.getKeyFactory(spec.getName(), providerName);
                    if (k.privateKey != null) {
                        params.privateKey = f.generatePrivate(new EdECPrivateKeySpec(spec, k.privateKey));
                    }
                    if (k.publicKey != null) {
                        byte[] le = k.publicKey;
                        // The stored public key is the little-endian RFC 8032 encoding, so the x
                        // parity is read from the top bit of the last byte before reversal. After
                        // reversing, that bit sits in be[0] and is cleared so only y remains.
                        boolean xOdd = (le[le.length - 1] & 0x80) != 0;
                        byte[] be = new byte[le.length];
                        for (int i = 0; i < le.length; i++) be[i] = le[le.length - 1 - i];
                        be[0] &= 0x7f;
                        params.publicKey = f.generatePublic(new EdECPublicKeySpec(spec, new EdECPoint(xOdd, big(be))));
                    }
                    return params.privateKey == null && params.publicKey == null ? null : params;
                }
                default:
                    return null;
            }
        } catch (Exception e) {
            // Any JCA failure, such as an invalid key spec or an unknown curve, becomes a
            // CryptoException carrying the original message.
            throw new CryptoException(e, 271, e.getMessage());
        }
    }

    /** Key data from the JCA keys of key params. */
    public static void fillKeyData(HandshakeState hs, KeyParams params) {
        fillFromKeys(hs, params.privateKey, params.publicKey);
    }

    static PrivateKey privateFromPkcs8(byte[] der) throws Exception {
        // The PrivateKeyInfo is parsed only to read its algorithm OID; the KeyFactory chosen from
        // it then decodes the same bytes. An unsupported OID fails in keyAlgorithm before any key
        // is built.
        ContextSequence info = new ContextSequence();
        info.parseAll(der);
        String alg = keyAlgorithm(info.serialNumber.tag.oidString);
        return KeyFactory.getInstance(alg).generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    static PublicKey publicOf(PrivateKey key) throws Exception {
        // An RSA CRT key carries modulus and public exponent, so its public key needs no
        // computation.
        if (key instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey k = (RSAPrivateCrtKey) key;
            return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent()));
        }
        // EC and Edwards keys: BouncyCastle reads the same PKCS#8 and derives the public point
        if (key instanceof ECPrivateKey || key instanceof EdECPrivateKey) {
            // The key is read again through a new BouncyCastle provider instance, whose key
            // classes expose the public key of an Edwards key and the curve and scalar of an EC
            // key.
            PrivateKey bc = KeyFactory.getInstance(key.getAlgorithm(), new BouncyCastleProvider()).generatePrivate(new PKCS8EncodedKeySpec(key.getEncoded()));
            if (bc instanceof EdDSAPrivateKey) {
                return KeyFactory.getInstance(key.getAlgorithm()).generatePublic(new X509EncodedKeySpec(((EdDSAPrivateKey) bc).getPublicKey().getEncoded()));
            }
            // For EC the public point is the curve's base point times the private scalar,
            // normalized to affine coordinates, then rebuilt as a platform key with the parameters
            // of the original key.
            org.bouncycastle.jce.interfaces.ECPrivateKey ec = (org.bouncycastle.jce.interfaces.ECPrivateKey) bc;
            org.bouncycastle.math.ec.ECPoint q = ec.getParameters().getG().multiply(ec.getD()).normalize();
            return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(q.getAffineXCoord().toBigInteger(),
                    q.getAffineYCoord().toBigInteger()), ((ECPrivateKey) key).getParams()));
        }
        // Other keys, DSA included, get no public key here; fillFromKeys recomputes the DSA public
        // value from x.
        return null;
    }

    /** A PKCS#8 PrivateKeyInfo (DER or base64 text) into key data. */
    public static void readPrivateKey(HandshakeState hs, byte[] data) {
        try {
            // decode lets the input be DER or base64 text. The public key from publicOf is passed
            // along so EC and Edwards key data holds both halves.
            PrivateKey key = privateFromPkcs8(decode(data));
            fillFromKeys(hs, key, publicOf(key));
        } catch (CryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new CryptoException(e, 271, e.getMessage());
        }
    }

    /** A SubjectPublicKeyInfo (DER or base64 text) into key data. */
    public static void readPublicKey(HandshakeState hs, byte[] data, String password) {
        AlgorithmCodec spki = new AlgorithmCodec();
        // The input is decoded, parsed as a SubjectPublicKeyInfo, and its JCA key fills the public
        // fields only.
        spki.parseAll(decode(data));
        fillFromKeys(hs, null, toPublicKey(spki));
    }

    /**
     * A traditional key: type 1 RSAPrivateKey (RFC 8017), 2 the OpenSSL DSA sequence
     * {0, p, q, g, y, x}, 3 ECPrivateKey (RFC 5915).
     */
    public static void readTypedKey(HandshakeState hs, int type, byte[] der) {
        if (type == 1) {
            SequenceDecoder rsa = new SequenceDecoder();
            rsa.parseAll(der);
            hs.state = 1;
            // The values are the raw INTEGER contents and may keep a leading zero byte; big reads
            // them as unsigned, so that byte does no harm.
            hs.rsaPrivate.modulus = rsa.version.value;
            hs.rsaPrivate.publicExponent = rsa.nameField.value;
            hs.rsaPrivate.privateExponent = rsa.valueField.value;
            hs.rsaPrivate.prime1 = rsa.flagsField.value;
            hs.rsaPrivate.prime2 = rsa.lengthField.value;
            hs.rsaPrivate.exponent1 = rsa.checksumField.value;
            hs.rsaPrivate.exponent2 = rsa.tagField.value;
            hs.rsaPrivate.crtCoefficient = rsa.reserved.value;
        } else if (type == 2) {
            BerBuffer seq = new BerBuffer(der);
            BerBuffer body = seq.subReader();
            // The first INTEGER is the version and is skipped; the next five are p, q, g, y and x,
            // copied as raw contents.
            body.readContent();
            hs.state = 2;
            hs.publicKey.modulus = body.readContent();
            hs.publicKey.primeP = body.readContent();
            hs.publicKey.baseA = body.readContent();
            hs.publicKey.baseB = body.readContent();
            hs.publicKey.baseC = body.readContent();
        } else if (type == 3) {
            BerBuffer body = new BerBuffer(der).subReader();
            // The version INTEGER is skipped; the OCTET STRING that follows is the private scalar.
            body.readByteArray();
            byte[] d = body.readContent();
            // P-256 is assumed when the optional [0] parameters are absent.
            String curve = P256;
            byte[] point = null;
            while (body.isAvailable()) {
                BerBuffer tagged = body.subReader();
                // Tag 0xa0 is the explicit [0] parameters holding the curve OID and 0xa1 the [1]
                // BIT STRING with the public point; other tagged elements are read and ignored.
                if (body.tag == 0xa0) curve = tagged.readOid();
                else if (body.tag == 0xa1) point = tagged.readBitStringContent();
            }
            hs.state = 3;
            hs.keyBlockA.keyType = curve.equals(P521) ? 2 : curve.equals(P384) ? 1 : 0;
            hs.keyBlockA.sourceBytes = d;
            // Only an uncompressed point, first byte 0x04, is split; its remaining bytes are X
            // then Y of equal length, so a 65-byte P-256 point yields two 32-byte halves.
            // Otherwise the coordinates stay unset and createKeyParams builds only the private
            // key.
            if (point != null && point.length > 1 && point[0] == 4) {
                int len = (point.length - 1) / 2;
                hs.keyBlockA.firstPart = ByteUtil.copyRange(point, 1, len);
                hs.keyBlockA.secondPart = ByteUtil.copyRange(point, 1 + len, len);
            }
        } else {
            throw new CryptoException(271, String.valueOf(type));
        }
    }

    /** A PEM key text into key data, by its label. */
    public static void parseKeyInto(HandshakeState hs, String keyText) {
        // pemPattern finds the first PEM block in the text, which may have other text around it.
        RegexCursor block = pemPattern.matcher(keyText);
        if (!block.found) {
            throw new CryptoException(271, keyText.length() > 40 ? keyText.substring(0, 40) : keyText);
        }
        // Group 5 is the label with any TRUSTED prefix removed and group 9 the base64 body,
        // decoded to DER here; header lines such as Proc-Type are not acted on.
        String label = block.group(5);
        byte[] der = ByteUtil.transform(1, ByteUtil.toBytes(block.group(9)), 0, block.group(9).length());
        if (label.equals("RSA PRIVATE KEY")) readTypedKey(hs, 1, der);
        else if (label.equals("DSA PRIVATE KEY")) readTypedKey(hs, 2, der);
        else if (label.equals("EC PRIVATE KEY")) readTypedKey(hs, 3, der);
        else if (label.equals("PRIVATE KEY")) readPrivateKey(hs, der);
        else if (label.equals("PUBLIC KEY")) readPublicKey(hs, der, "");
        else if (label.equals("RSA PUBLIC KEY")) {
            // A PKCS#1 RSAPublicKey is a SEQUENCE of modulus then public exponent.
            BerBuffer body = new BerBuffer(der).subReader();
            hs.state = 1;
            hs.rsaPrivate.modulus = body.readContent();
            hs.rsaPrivate.publicExponent = body.readContent();
        } else {
            throw new CryptoException(271, label);
        }
    }

    /** An EncryptedPrivateKeyInfo (RFC 5958, PBES1 or PBES2) decrypted into key data. */
    public static void readEncryptedKey(HandshakeState hs, byte[] der, boolean publicOnly, boolean legacy, String password) {
        try {
            // The algorithm name and parameters come from the encrypted structure itself; for
            // PBES2 the name is replaced by the text of the parameters, and that one name selects
            // both the SecretKeyFactory and the Cipher.
            EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(der);
            AlgorithmParameters params = info.getAlgParameters();
            String alg = info.getAlgName();
            if (alg.equals("1.2.840.113549.1.5.13") || alg.equalsIgnoreCase("PBES2")) {
                alg = params.toString();
            }
            SecretKeyFactory factory = SecretKeyFactory.getInstance(alg);
            Cipher cipher = Cipher.getInstance(alg);
            // The password alone is the key material; salt, iteration count and IV reach the
            // cipher through params at init. Failures while deriving, decrypting or decoding are
            // wrapped unless they are already CryptoException from readPrivateKey.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new PBEKeySpec(password.toCharArray())), params);
            // The decrypted PKCS#8 bytes go through readPrivateKey, which also derives the public
            // half.
            readPrivateKey(hs, info.getKeySpec(cipher).getEncoded());
        } catch (CryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new CryptoException(e, 280, e.getMessage());
        }
    }

    /**
     * Decrypts a traditional encrypted PEM body (RFC 1421 DEK-Info): the key is OpenSSL's
     * EVP_BytesToKey with MD5 over the password and the first eight IV bytes, one round.
     */
    public static byte[] decryptKey(byte[] data, String password, String cipherName, byte[] iv, boolean encrypt) {
        // The name is upper-cased, so "aes-128-cbc" is accepted; for AES the three characters
        // after "AES-" give the key size in bits, "AES-192-CBC" giving 24 key bytes. Every choice
        // runs in CBC mode with PKCS#5 padding.
        String name = cipherName.toUpperCase();
        String transformation;
        String keyAlg;
        int keyLen;
        if (name.startsWith("AES-")) {
            keyAlg = "AES";
            keyLen = Integer.parseInt(name.substring(4, 7)) / 8;
            transformation = "AES/CBC/PKCS5Padding";
        } else if (name.equals("DES-EDE3-CBC")) {
            keyAlg = "DESede";
            keyLen = 24;
            transformation = "DESede/CBC/PKCS5Padding";
        } else if (name.equals("DES-CBC")) {
            keyAlg = "DES";
            keyLen = 8;
            transformation = "DES/CBC/PKCS5Padding";
        } else {
            throw new CryptoException(271, cipherName);
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // The password becomes bytes as ISO-8859-1, one byte per character.
            byte[] pw = password.getBytes("ISO-8859-1");
            byte[] key = new byte[keyLen];
            byte[] prev = new byte[0];
            // Each round hashes the previous digest, the password and the first eight IV bytes,
            // and appends as much of the 16-byte result as is still needed. AES-128 and DES take
            // one round; DES-EDE3 takes two (16 + 8 bytes) and AES-256 two (16 + 16).
            for (int filled = 0; filled < keyLen; ) {
                md5.update(prev);
                md5.update(pw);
                md5.update(iv, 0, 8);
                prev = md5.digest();
                int n = Math.min(prev.length, keyLen - filled);
                System.arraycopy(prev, 0, key, filled, n);
                filled += n;
            }
            Cipher cipher = Cipher.getInstance(transformation);
            // The full IV drives CBC while only its first eight bytes enter the key derivation;
            // with the encrypt flag the same derived key encrypts instead.
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, keyAlg), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new CryptoException(e, 280, e.getMessage());
        }
    }

    /**
     * PBES2 (RFC 8018): the key is PBKDF2 with the named PRF, then the named block cipher runs
     * in the direction asked for.
     */
    public static byte[] applyCipher(byte[] data, String password, String cipherName, byte[] salt, boolean encrypt,
                                     String prf, int iterations, byte[] iv) {
        try {
            // The block cipher is looked up by name, and its key size in bits sets the PBKDF2
            // output length, so a 256-bit cipher takes 32 derived bytes.
            BlockCipherEngine engine = CryptoUtils.parseKey(cipherName);
            byte[] key = CryptoUtils.deriveKeyPbkdf2(iterations, prf, password, salt, engine.keySize / 8);
            engine.direction = encrypt ? 1 : 2;
            engine.mode = 1;
            // The whole input goes through one finish call, so data must be complete.
            return engine.newEncryptor(key, iv).finish(data, 0, data.length);
        } catch (LicenseException e) {
            throw new CryptoException(e);
        }
    }

    /** The public key of key data as base64 text of its SubjectPublicKeyInfo. */
    public static String exportKey(HandshakeState hs) {
        // Returns "" when the key data yields no public key; otherwise the DER
        // SubjectPublicKeyInfo is base64-encoded by ByteUtil.
        KeyParams params = createKeyParams(hs, "");
        if (params == null || params.publicKey == null) {
            return "";
        }
        return ByteUtil.bytesToRawString(ByteUtil.transformWithFlags(1, params.publicKey.getEncoded(), 0,
                params.publicKey.getEncoded().length, true));
    }

    /** Reads SSH wire data (RFC 4251): uint32 lengths, strings and mpints. */
    static class SshReader {
        /**
         * data is the whole buffer and pos the read offset, advanced by each read; callers may set
         * pos directly to skip a prefix.
         */
        byte[] data;
        int pos;

        SshReader(byte[] data) {
            this.data = data;
        }

        int readInt() {
            // Needs four bytes left; the value is read big-endian through ByteUtil.
            if (pos + 4 > data.length) throw new CryptoException(447, "short SSH data");
            int v = ByteUtil.readIntBE(data, pos, 4);
            pos += 4;
            return v;
        }

        byte[] readString() {
            int len = readInt();
            // The length is checked against the remaining bytes before copying, so a truncated or
            // negative length raises CryptoException instead of an array error.
            if (len < 0 || pos + len > data.length) throw new CryptoException(446, "bad SSH string length");
            byte[] v = ByteUtil.copyRange(data, pos, len);
            pos += len;
            return v;
        }

        String readText() {
            return ByteUtil.bytesToRawString(readString());
        }

        byte[] readMpint() {
            // An mpint is a two's-complement string; passing it through BigInteger and unsigned
            // stores it like the other key fields, so {0x00, 0x80} becomes {0x80}.
            return unsigned(new BigInteger(readString()));
        }
    }

    static int curveType(String name) {
        // Picks keyType by suffix: "nistp521" gives 2, "nistp384" 1, and everything else,
        // "nistp256" included, 0.
        return name.endsWith("521") ? 2 : name.endsWith("384") ? 1 : 0;
    }

    /** An SSH public key blob (RFC 4253 6.6) into key data. */
    static void readSshPublicKey(HandshakeState hs, SshReader in) {
        // Field order follows RFC 4253 for each type: for RSA the public exponent comes before the
        // modulus, for DSA p, q, g and y.
        String type = in.readText();
        if (type.equals("ssh-rsa")) {
            hs.state = 1;
            hs.rsaPrivate.publicExponent = in.readMpint();
            hs.rsaPrivate.modulus = in.readMpint();
        } else if (type.equals("ssh-dss")) {
            hs.state = 2;
            hs.publicKey.modulus = in.readMpint();
            hs.publicKey.primeP = in.readMpint();
            hs.publicKey.baseA = in.readMpint();
            hs.publicKey.baseB = in.readMpint();
        } else if (type.startsWith("ecdsa-sha2-")) {
            hs.state = 3;
            // The curve name string comes first, then the point string.
            hs.keyBlockA.keyType = curveType(in.readText());
            setEcPoint(hs, in.readString());
        } else if (type.equals("ssh-ed25519") || type.equals("ssh-ed448")) {
            hs.state = 4;
            hs.keyBlockB.keyType = type.equals("ssh-ed448") ? 4 : 3;
            hs.keyBlockB.publicKey = in.readString();
        } else {
            throw new CryptoException(271, type);
        }
    }

    static void setEcPoint(HandshakeState hs, byte[] point) {
        // Only uncompressed points (first byte 4) are split into equal X and Y halves, so a
        // 97-byte P-384 point gives two 48-byte halves; other points leave the coordinates as they
        // were.
        if (point.length > 1 && point[0] == 4) {
            int len = (point.length - 1) / 2;
            hs.keyBlockA.firstPart = ByteUtil.copyRange(point, 1, len);
            hs.keyBlockA.secondPart = ByteUtil.copyRange(point, 1 + len, len);
        }
    }

    static void completeRsa(RsaKeyParams2 r) {
        // OpenSSH and PuTTY keys carry d, p, q and the coefficient but not the two CRT exponents,
        // which are d mod (p-1) and d mod (q-1). For d 27, p 5 and q 11 they are 27 mod 4 = 3 and
        // 27 mod 10 = 7. privateExponent, prime1 and prime2 must already be set.
        BigInteger d = big(r.privateExponent);
        r.exponent1 = unsigned(d.mod(big(r.prime1).subtract(BigInteger.ONE)));
        r.exponent2 = unsigned(d.mod(big(r.prime2).subtract(BigInteger.ONE)));
    }

    /**
     * An OpenSSH private key ("openssh-key-v1"): the private section is decrypted with a key and
     * IV from bcrypt-pbkdf when a cipher is named, and its two check words must agree, so a wrong
     * password is refused.
     */
    public static void readProtectedKey(HandshakeState hs, byte[] data, String password) {
        byte[] magic = ByteUtil.toBytes("openssh-key-v1");
        // The magic string is followed by a NUL byte, which is why one extra byte is required and
        // the reader starts at magic.length + 1.
        if (data.length < magic.length + 1 || !ByteUtil.bytesEqual(ByteUtil.copyRange(data, 0, magic.length), magic)) {
            throw new CryptoException(271, "not an OpenSSH private key");
        }
        SshReader in = new SshReader(data);
        in.pos = magic.length + 1;
        // Header order: cipher name, KDF name, KDF options as one string, key count, then the
        // public key blob (read and discarded) and the private section.
        String cipher = in.readText();
        String kdf = in.readText();
        SshReader kdfOptions = new SshReader(in.readString());
        if (in.readInt() != 1) {
            throw new CryptoException(271, "one key expected");
        }
        in.readString();
        byte[] section = in.readString();
        if (!cipher.equals("none")) {
            // The KDF fills a 32-byte key and a 16-byte IV from the salt and round count in the
            // KDF options; AES-128 ciphers use only the first 16 key bytes. Names ending in -cbc
            // choose CBC and all others CTR, both without padding, so for CBC the section must be
            // whole blocks.
            byte[] key = new byte[32];
            byte[] iv = new byte[16];
            byte[] salt = kdfOptions.readString();
            PemKeyStore.deriveKey(password, kdf, salt, kdfOptions.readInt(), key, iv);
            String mode = cipher.endsWith("-cbc") ? "AES/CBC/NoPadding" : "AES/CTR/NoPadding";
            try {
                Cipher c = Cipher.getInstance(mode);
                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, cipher.startsWith("aes128") ? 16 : 32, "AES"),
                        new IvParameterSpec(iv));
                section = c.doFinal(section);
            } catch (Exception e) {
                throw new CryptoException(e, 280, e.getMessage());
            }
        }
        SshReader priv = new SshReader(section);
        // The two check integers agree only when decryption worked, so a mismatch is reported as a
        // wrong password; unencrypted keys pass the same check.
        if (priv.readInt() != priv.readInt()) {
            throw new CryptoException(280, "wrong password");
        }
        String type = priv.readText();
        if (type.equals("ssh-rsa")) {
            hs.state = 1;
            RsaKeyParams2 r = hs.rsaPrivate;
            // RSA fields come in the order n, e, d, coefficient, p, q; the CRT exponents are
            // derived afterwards by completeRsa.
            r.modulus = priv.readMpint();
            r.publicExponent = priv.readMpint();
            r.privateExponent = priv.readMpint();
            r.crtCoefficient = priv.readMpint();
            r.prime1 = priv.readMpint();
            r.prime2 = priv.readMpint();
            completeRsa(r);
        } else if (type.equals("ssh-dss")) {
            hs.state = 2;
            hs.publicKey.modulus = priv.readMpint();
            hs.publicKey.primeP = priv.readMpint();
            hs.publicKey.baseA = priv.readMpint();
            hs.publicKey.baseB = priv.readMpint();
            hs.publicKey.baseC = priv.readMpint();
        } else if (type.startsWith("ecdsa-sha2-")) {
            hs.state = 3;
            hs.keyBlockA.keyType = curveType(priv.readText());
            // The point string comes before the private scalar.
            setEcPoint(hs, priv.readString());
            hs.keyBlockA.sourceBytes = priv.readMpint();
        } else if (type.equals("ssh-ed25519") || type.equals("ssh-ed448")) {
            hs.state = 4;
            hs.keyBlockB.keyType = type.equals("ssh-ed448") ? 4 : 3;
            hs.keyBlockB.publicKey = priv.readString();
            // The second Edwards string is the private seed followed by the public key, so the
            // seed is that many bytes shorter: a 64-byte Ed25519 string less the 32-byte public
            // key leaves 32.
            byte[] both = priv.readString();
            hs.keyBlockB.privateKey = ByteUtil.copyRange(both, 0, both.length - hs.keyBlockB.publicKey.length);
        } else {
            throw new CryptoException(271, type);
        }
    }

    /**
     * A PuTTY key file, version 2: public and private blobs in base64, the private one
     * AES-256-CBC encrypted under SHA-1 of a counter and the password, checked by its HMAC-SHA-1,
     * so a wrong password is refused.
     */
    public static void readKeyFile(HandshakeState hs, String text, String password) {
        java.util.Hashtable fields = new java.util.Hashtable();
        // Carriage returns are dropped so CRLF files split like LF ones. Only lines containing ":
        // " are fields; other lines are skipped unless consumed as base64 continuation lines.
        String[] lines = text.replace("\r", "").split("\n");
        StringBuilder pub = new StringBuilder();
        StringBuilder priv = new StringBuilder();
        String type = null;
        for (int i = 0; i < lines.length; i++) {
            int colon = lines[i].indexOf(": ");
            if (colon < 0) continue;
            String name = lines[i].substring(0, colon);
            String value = lines[i].substring(colon + 2).trim();
            // The header name carries the format version and must end in -2; its value is the key
            // type, such as ssh-rsa, which also enters the MAC.
            if (name.startsWith("PuTTY-User-Key-File-")) {
                if (!name.endsWith("-2")) throw new CryptoException(271, name);
                type = value;
            } else if (name.equals("Public-Lines") || name.equals("Private-Lines")) {
                StringBuilder target = name.startsWith("Public") ? pub : priv;
                int count = Integer.parseInt(value);
                // Public-Lines and Private-Lines give how many following lines hold base64; those
                // lines are appended trimmed and skipped by the outer loop through ++i, stopping
                // early if the text ends.
                for (int n = 0; n < count && i + 1 < lines.length; n++) target.append(lines[++i].trim());
            } else {
                fields.put(name, value);
            }
        }
        if (type == null) {
            throw new CryptoException(271, "not a PuTTY key file");
        }
        String encryption = (String) fields.get("Encryption");
        String comment = fields.containsKey("Comment") ? (String) fields.get("Comment") : "";
        byte[] publicBlob = ByteUtil.transform(1, ByteUtil.toBytes(pub.toString()), 0, pub.length());
        byte[] privateBlob = ByteUtil.transform(1, ByteUtil.toBytes(priv.toString()), 0, priv.length());
        // A missing Encryption field or "none" means no encryption; the password is then replaced
        // by "" so the MAC key uses an empty password whatever the caller passed.
        boolean encrypted = encryption != null && !encryption.equals("none");
        String pw = encrypted ? password : "";
        try {
            if (encrypted) {
                MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                // The 40 bytes of key material are SHA-1 of a 4-byte counter, 0 then 1, each
                // followed by the password; the first 32 bytes are the AES-256 key and the IV is
                // all zero.
                byte[] key = new byte[40];
                for (int n = 0; n < 2; n++) {
                    sha1.update(new byte[] {0, 0, 0, (byte) n});
                    sha1.update(pw.getBytes("UTF-8"));
                    System.arraycopy(sha1.digest(), 0, key, n * 20, 20);
                }
                Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 32, "AES"), new IvParameterSpec(new byte[16]));
                privateBlob = c.doFinal(privateBlob);
            }
            java.io.ByteArrayOutputStream macData = new java.io.ByteArrayOutputStream();
            // The MAC input is the key type, encryption name, comment, public blob and decrypted
            // private blob, each preceded by its 4-byte length; the MAC key is SHA-1 of a fixed
            // text followed by the password.
            byte[][] parts = {ByteUtil.toBytes(type), ByteUtil.toBytes(encryption == null ? "none" : encryption),
                    comment.getBytes("UTF-8"), publicBlob, privateBlob};
            for (byte[] part : parts) {
                macData.write(ByteUtil.intToBytes4(part.length));
                macData.write(part);
            }
            byte[] macKey = MessageDigest.getInstance("SHA-1").digest(("putty-private-key-file-mac-key" + pw).getBytes("UTF-8"));
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(macKey, "HmacSHA1"));
            String expected = toHex(mac.doFinal(macData.toByteArray()));
            // The hex comparison ignores case. A missing Private-MAC becomes the text "null",
            // which never equals a 40-digit hex MAC, so such files are refused.
            if (!expected.equalsIgnoreCase(String.valueOf(fields.get("Private-MAC")))) {
                throw new CryptoException(280, "wrong password or damaged key file");
            }
        } catch (CryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new CryptoException(e, 280, e.getMessage());
        }
        // The public blob is read first so state is known; the private blob then supplies the
        // fields that differ per type: RSA d, p, q and coefficient, DSA x, the EC scalar, or the
        // Edwards private string.
        readSshPublicKey(hs, new SshReader(publicBlob));
        SshReader in = new SshReader(privateBlob);
        if (hs.state == 1) {
            hs.rsaPrivate.privateExponent = in.readMpint();
            hs.rsaPrivate.prime1 = in.readMpint();
            hs.rsaPrivate.prime2 = in.readMpint();
            hs.rsaPrivate.crtCoefficient = in.readMpint();
            completeRsa(hs.rsaPrivate);
        } else if (hs.state == 2) {
            hs.publicKey.baseC = in.readMpint();
        } else if (hs.state == 3) {
            hs.keyBlockA.sourceBytes = in.readMpint();
        } else {
            hs.keyBlockB.privateKey = in.readString();
        }
    }

    /**
     * These members are read as key material, type or curve, and so are kept out of the
     * attributes.
     */
    static final java.util.List JWK_KEY_MEMBERS = java.util.Arrays.asList(
            "kty", "crv", "n", "e", "d", "p", "q", "dp", "dq", "qi", "x", "y");

    static byte[] jwkBytes(org.json.JSONObject jwk, String name) {
        // An absent member gives null, which createKeyParams treats as a missing part; a present
        // member is decoded by a TextCodec and its decoded bytes returned.
        String v = jwk.optString(name, null);
        if (v == null) return null;
        TextCodec codec = new TextCodec(null, new Object());
        codec.encoding = 14;
        codec.setDecodeInput(TextBuffer.stringToBytes(v), 0, v.length());
        codec.decode();
        return codec.decodedData;
    }

    /**
     * A JSON Web Key (RFC 7517, RFC 7518, RFC 8037) into key data; the other members go into the
     * attributes.
     */
    public static void readKeyBlob(HandshakeState hs, String text) {
        try {
            org.json.JSONObject jwk = new org.json.JSONObject(text.trim());
            // A JWK Set is accepted, but only its first key is read.
            if (jwk.has("keys")) {
                jwk = jwk.getJSONArray("keys").getJSONObject(0);
            }
            String kty = jwk.getString("kty");
            // The crv value is looked up in EcKeyRecord.CURVES and its index used directly as
            // keyType, so indexes 0 to 2 must follow curveName's order and index 4 is read as
            // Ed448 by createKeyParams. A missing or unknown crv gives -1, which neither EC nor
            // OKP accepts.
            int curve = java.util.Arrays.asList(EcKeyRecord.CURVES).indexOf(jwk.optString("crv"));
            if (kty.equals("RSA")) {
                hs.state = 1;
                RsaKeyParams2 r = hs.rsaPrivate;
                r.modulus = jwkBytes(jwk, "n");
                r.publicExponent = jwkBytes(jwk, "e");
                r.privateExponent = jwkBytes(jwk, "d");
                r.prime1 = jwkBytes(jwk, "p");
                r.prime2 = jwkBytes(jwk, "q");
                r.exponent1 = jwkBytes(jwk, "dp");
                r.exponent2 = jwkBytes(jwk, "dq");
                r.crtCoefficient = jwkBytes(jwk, "qi");
            } else if (kty.equals("EC") && curve >= 0 && curve <= 2) {
                hs.state = 3;
                hs.keyBlockA.keyType = curve;
                hs.keyBlockA.firstPart = jwkBytes(jwk, "x");
                hs.keyBlockA.secondPart = jwkBytes(jwk, "y");
                hs.keyBlockA.sourceBytes = jwkBytes(jwk, "d");
            } else if (kty.equals("OKP") && curve > 2) {
                hs.state = 4;
                hs.keyBlockB.keyType = curve;
                hs.keyBlockB.publicKey = jwkBytes(jwk, "x");
                hs.keyBlockB.privateKey = jwkBytes(jwk, "d");
            } else {
                // An EC key with an Edwards curve, or an OKP key with an EC curve, also ends here,
                // with kty and crv in the error.
                throw new CryptoException(271, kty + " " + jwk.optString("crv"));
            }
            // After the key itself, every other member with a string value, such as kid or use, is
            // copied into the attributes; numbers, arrays and objects are skipped.
            java.util.Iterator names = jwk.keys();
            while (names.hasNext()) {
                String name = (String) names.next();
                Object value = jwk.get(name);
                if (value instanceof String && !JWK_KEY_MEMBERS.contains(name)) {
                    hs.attributes.put(name, value);
                }
            }
        } catch (org.json.JSONException e) {
            // JSON syntax errors and a missing kty are wrapped; a CryptoException from the type
            // check passes through unchanged, since it is no JSONException.
            throw new CryptoException(e, 271, e.getMessage());
        }
    }

    /** Key data from the SubjectPublicKeyInfo of a certificate. */
    public static void loadFromKeyInfo(HandshakeState hs, AlgorithmCodec spki) {
        // Only public fields are filled; an unsupported algorithm fails in toPublicKey.
        fillFromKeys(hs, null, toPublicKey(spki));
    }

    static void writeName(BerBuffer out, String name) {
        out.beginSequence();
        // Text with no '=', or with '=' as its first character, is taken as a bare common name, so
        // "host" becomes "CN=host"; otherwise the text is split on commas with surrounding blanks.
        String[] parts = name.indexOf('=') > 0 ? name.split("\\s*,\\s*") : new String[] {"CN=" + name};
        for (String part : parts) {
            int eq = part.indexOf('=');
            String type = part.substring(0, eq).trim().toUpperCase();
            // Only C, O, OU, L, ST and E map to their own OIDs; any other type, CN included, is
            // written with the common-name OID.
            String oid = type.equals("C") ? "2.5.4.6" : type.equals("O") ? "2.5.4.10" : type.equals("OU") ? "2.5.4.11"
                    : type.equals("L") ? "2.5.4.7" : type.equals("ST") ? "2.5.4.8" : type.equals("E") ? "1.2.840.113549.1.9.1"
                    : "2.5.4.3";
            // Each pair becomes its own single-valued RDN: a SET holding one SEQUENCE of OID and
            // value, the value written as a UTF8String (tag 12).
            out.beginConstructed(0x31);
            out.beginSequence();
            out.writeOid(oid);
            out.writeRaw(ByteUtil.stringToBytesUtf8(part.substring(eq + 1).trim()), 12);
            out.endSequence();
            out.endConstructed(false);
        }
        out.endSequence();
    }

    static void writeTime(BerBuffer out, Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String text = format.format(date);
        // Comparing the text with "2050" picks UTCTime (tag 23, two-digit year) for years before
        // 2050 and GeneralizedTime (tag 24) from 2050 on, the same window toDate applies when
        // reading.
        if (text.compareTo("2050") < 0) {
            out.writeRaw(ByteUtil.toBytes(text.substring(2)), 23);
        } else {
            out.writeRaw(ByteUtil.toBytes(text), 24);
        }
    }

    /**
     * Writes and signs a version 3 certificate for the key: serial number, validity from
     * startDays to startDays + validDays after now, subject name ("CN=..." pairs or a bare common
     * name). Without an issuer it is self-signed.
     */
    public static StructuredRecord createCertificate(HandshakeState key, String subject, int serialNumber, int startDays,
                                                     int validDays, HandshakeState issuerKey, StructuredRecord issuer,
                                                     String hashAlgorithm) {
        KeyParams subjectKeys = createKeyParams(key, "");
        // Without an issuer key the subject's own private key signs, making the certificate
        // self-signed; createKeyParams must give a private key for the signer and a public key for
        // the subject.
        KeyParams signerKeys = issuerKey == null ? subjectKeys : createKeyParams(issuerKey, "");
        // The hash name is normalized, so "sha-384" and "SHA384" match; an unrecognised name
        // selects SHA-256 for RSA and EC, and for DSA anything but SHA1 gives SHA-256.
        String hash = hashAlgorithm.replace("-", "").toUpperCase();
        String sigOid;
        boolean nullParams = false;
        PrivateKey signingKey = signerKeys.privateKey;
        String alg = signingKey.getAlgorithm();
        if (alg.equals("RSA")) {
            sigOid = hash.equals("SHA1") ? "1.2.840.113549.1.1.5" : hash.equals("SHA384") ? "1.2.840.113549.1.1.12"
                    : hash.equals("SHA512") ? "1.2.840.113549.1.1.13" : "1.2.840.113549.1.1.11";
            // RSA algorithm identifiers carry an explicit NULL parameter, written below as tag 5
            // with empty content; ECDSA, DSA and Edwards identifiers have none.
            nullParams = true;
        } else if (alg.equals("EC")) {
            sigOid = hash.equals("SHA1") ? "1.2.840.10045.4.1" : hash.equals("SHA384") ? "1.2.840.10045.4.3.3"
                    : hash.equals("SHA512") ? "1.2.840.10045.4.3.4" : "1.2.840.10045.4.3.2";
        } else if (alg.equals("DSA")) {
            sigOid = hash.equals("SHA1") ? "1.2.840.10040.4.3" : "2.16.840.1.101.3.4.3.2";
        } else {
            // Any other key is treated as Edwards, whose signature OID is the key OID itself; only
            // an EdEC key named Ed448 selects the Ed448 OID.
            boolean ed448 = signingKey instanceof EdECPrivateKey
                    && ((EdECPrivateKey) signingKey).getParams().getName().equalsIgnoreCase("Ed448");
            sigOid = ed448 ? KeyConstants.EDWARDS_ALT_KEY_OID : KeyConstants.EDWARDS_KEY_OID;
        }
        String sigName = algorithmName(sigOid);
        BerBuffer algId = new BerBuffer();
        algId.beginSequence();
        algId.writeOid(sigOid);
        if (nullParams) algId.writeRaw(Environment2.EMPTY_BYTES, 5);
        algId.endSequence();
        byte[] algIdBytes = algId.getEncoded();

        long now = System.currentTimeMillis();
        BerBuffer tbs = new BerBuffer();
        tbs.beginSequence();
        // The explicit [0] element carries the version field; the serial number follows as a
        // two's-complement INTEGER.
        tbs.beginConstructed(0xa0);
        tbs.writeLengthByte(2);
        tbs.endConstructed(false);
        tbs.writeInteger(BigInteger.valueOf(serialNumber).toByteArray());
        // The same algorithm identifier bytes appear inside the signed part and again after it,
        // since X.509 requires the two to match.
        tbs.writeBytes(algIdBytes);
        BerBuffer subjectName = new BerBuffer();
        writeName(subjectName, subject);
        byte[] subjectBytes = subjectName.getEncoded();
        // With an issuer certificate the name bytes come from its parsed TBS structure; otherwise
        // the subject name is repeated as issuer.
        tbs.writeBytes(issuer == null ? subjectBytes : issuer.tbs.tag5Parser.toBytes());
        tbs.beginSequence();
        // Days become milliseconds in long arithmetic: startDays -1 with validDays 365 puts
        // notBefore one day ago and notAfter 364 days ahead. validDays is widened before the
        // addition so a large sum does not overflow int.
        writeTime(tbs, new Date(now + startDays * 86400000L));
        writeTime(tbs, new Date(now + (startDays + (long) validDays) * 86400000L));
        tbs.endSequence();
        tbs.writeBytes(subjectBytes);
        // The subject's public key goes in as its JCA encoding, a complete SubjectPublicKeyInfo.
        tbs.writeBytes(subjectKeys.publicKey.getEncoded());
        tbs.endSequence();
        byte[] tbsBytes = tbs.getEncoded();
        try {
            Signature signer = Signature.getInstance(sigName);
            signer.initSign(signingKey);
            signer.update(tbsBytes);
            BerBuffer cert = new BerBuffer();
            cert.beginSequence();
            cert.writeBytes(tbsBytes);
            cert.writeBytes(algIdBytes);
            // The signature covers exactly the TBS bytes placed in the certificate and is written
            // as a BIT STRING after the algorithm identifier; the finished encoding is then parsed
            // back into a StructuredRecord.
            cert.writeBitString(signer.sign(), 3);
            cert.endSequence();
            StructuredRecord record = new StructuredRecord();
            record.parseAll(cert.getEncoded());
            return record;
        } catch (Exception e) {
            throw new CryptoException(e, 271, e.getMessage());
        }
    }

    /** A shared option of the certificate manager. */
    public static int globalOption = 0;

    /**
     * The array index is the RFC 5280 key usage bit number, so this order must not change.
     */
    static final String[] KEY_USAGE_NAMES = {"digitalSignature", "nonRepudiation", "keyEncipherment",
            "dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly"};

    /** Key usage bits (RFC 5280 4.2.1.3, bit n as 1 << n) as comma-separated names. */
    public static String keyUsageToString(int usage) {
        StringBuilder sb = new StringBuilder();
        // Bit n of usage is tested as 1 << n; usage 5 sets bits 0 and 2 and gives
        // "digitalSignature, keyEncipherment". Bits above 8 are ignored and 0 gives "".
        for (int i = 0; i < KEY_USAGE_NAMES.length; i++) {
            if ((usage & (1 << i)) != 0) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(KEY_USAGE_NAMES[i]);
            }
        }
        return sb.toString();
    }

    public static int parseKeyUsage(String text) {
        int usage = 0;
        // Names may be separated by commas, semicolons or whitespace and match ignoring case;
        // empty tokens, such as from a leading separator, are skipped. An unknown name throws
        // CryptoException naming it; "digitalSignature keyCertSign" gives 1 + 32 = 33.
        String[] names = text.split("[,;\\s]+");
        for (String name : names) {
            if (name.length() == 0) continue;
            int i = 0;
            while (i < KEY_USAGE_NAMES.length && !KEY_USAGE_NAMES[i].equalsIgnoreCase(name)) i++;
            if (i == KEY_USAGE_NAMES.length) throw new CryptoException(202, name);
            usage |= 1 << i;
        }
        return usage;
    }

    public static String formatType(int storeType) {
        return String.valueOf(storeType);
    }

    /** The private key of key data as PEM text; with a password it is encrypted (PBES2, AES-256). */
    public static String exportEncrypted(HandshakeState hs, String password) {
        // Returns "" when no private key can be built. Without a password the PKCS#8 DER is
        // wrapped with the PRIVATE KEY label.
        KeyParams params = createKeyParams(hs, "");
        if (params == null || params.privateKey == null) {
            return "";
        }
        byte[] der = params.privateKey.getEncoded();
        String label = "PRIVATE KEY";
        if (password != null && password.length() > 0) {
            try {
                String alg = "PBEWithHmacSHA256AndAES_256";
                // A fresh random 16-byte salt and 2048 iterations are used on each call, so two
                // exports of the same key differ; the cipher's parameters, holding salt, iteration
                // count and IV, are stored in the EncryptedPrivateKeyInfo so readEncryptedKey can
                // decrypt it.
                byte[] salt = new byte[16];
                new java.security.SecureRandom().nextBytes(salt);
                javax.crypto.SecretKey key = SecretKeyFactory.getInstance(alg).generateSecret(new PBEKeySpec(password.toCharArray()));
                Cipher cipher = Cipher.getInstance(alg);
                cipher.init(Cipher.ENCRYPT_MODE, key, new javax.crypto.spec.PBEParameterSpec(salt, 2048));
                der = new EncryptedPrivateKeyInfo(cipher.getParameters(), cipher.doFinal(der)).getEncoded();
                label = "ENCRYPTED PRIVATE KEY";
            } catch (Exception e) {
                throw new CryptoException(e);
            }
        }
        return ByteUtil.bytesToRawString(ByteUtil.buildKeyBlock(der, label));
    }

    public static String formatKey(HandshakeState hs) {
        return exportEncrypted(hs, "");
    }

    /** The public key of key data as PEM text. */
    public static String encodeKeyString(HandshakeState hs) {
        KeyParams params = createKeyParams(hs, "");
        // Returns "" when no public key can be built; otherwise the SubjectPublicKeyInfo goes
        // through encodeKey.
        return params == null || params.publicKey == null ? "" : encodeKey(params.publicKey.getEncoded());
    }

    static AsnSequenceParser certificateOf(Object entry) {
        // A Vector entry may be a certificate parser itself or an EncryptionContext whose cipher
        // field holds one; anything else yields null and is skipped by the caller.
        if (entry instanceof AsnSequenceParser) return (AsnSequenceParser) entry;
        if (entry instanceof EncryptionContext) return ((EncryptionContext) entry).cipher;
        return null;
    }

    /**
     * The index of the first certificate whose MD5, SHA-1 or SHA-256 digest (by the length of the
     * hex text) is in the list, or -1. Entries that are no certificate are skipped.
     */
    public static int findCertificateIndex(Vector certificates, String hashList) {
        // The list is lower-cased and split on commas, semicolons or whitespace so it compares
        // with the lowercase hex of hashHex. The algorithm is chosen per entry by length: 32
        // digits is MD5, 40 SHA-1, 64 SHA-256; other lengths are ignored.
        String[] hashes = hashList.toLowerCase().split("[,;\\s]+");
        for (int i = 0; i < certificates.size(); i++) {
            AsnSequenceParser cert = certificateOf(certificates.get(i));
            if (cert == null) continue;
            // The digest covers the full encoding of the certificate; the first certificate
            // matching any listed digest wins, so duplicates return the lower index.
            byte[] encoded = cert.toBytes();
            for (String hash : hashes) {
                String alg = hash.length() == 32 ? "MD5" : hash.length() == 40 ? "SHA-1" : hash.length() == 64 ? "SHA-256" : null;
                if (alg != null && hashHex(alg, encoded).equals(hash)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Loads one crypto object into the selector: a PKCS#7 certificate chain, else a
     * password-protected key and certificate bundle, or a PEM key. Data that names a file is read
     * from it (cached is then set).
     */
    public static void loadDocument(TargetSelector selector, byte[] data, String password, TextBuffer buffer,
                                    boolean[] cached, int[] type) {
        byte[] bytes = data;
        String name = ByteUtil.bytesToStringNoNull(data);
        // Data is taken as a file name only when no byte has the high bit set, the text is
        // non-empty and it names an existing regular file; then the file contents replace it and
        // cached[0] is set.
        if (!ByteUtil.containsHighBit(data) && name.length() > 0 && new File(name).isFile()) {
            bytes = readFileBytes2(name);
            cached[0] = true;
        }
        ProviderContext context = new ProviderContext();
        // DER is tried first as a certificate chain; if ChainBuilder raises CryptoException, the
        // same bytes are loaded as a password-protected bundle. Text input is parsed as a PEM key.
        // type[0] records which held: 1 chain, 2 bundle, 3 key.
        if (BerBuffer.isWellFormed(bytes)) {
            try {
                ChainBuilder chain = new ChainBuilder();
                chain.loadChain(bytes);
                context.profile = chain;
                type[0] = 1;
            } catch (CryptoException e) {
                BundleLoader bundle = new BundleLoader();
                bundle.loadBundle(bytes, password);
                context.logger = bundle;
                type[0] = 2;
            }
        } else {
            HandshakeState hs = new HandshakeState();
            parseKeyInto(hs, ByteUtil.bytesToRawString(bytes));
            context.session = hs;
            type[0] = 3;
        }
        selector.entries.add(context);
    }

    /** The certificates of a credential's store that belong to the chain of the selected one. */
    public static void collectChain(Credential entry, String alias, Vector out) {
        KeyStoreAccess store;
        // Store types 11 and 12 use RecordParser, 2 to 5 KeyStoreManager and every other type
        // PemKeyStore. Stored bytes take precedence over the store text, and a missing store gives
        // empty data.
        if (entry.storeType == 11 || entry.storeType == 12) store = new RecordParser();
        else if (entry.storeType >= 2 && entry.storeType <= 5) store = new KeyStoreManager();
        else store = new PemKeyStore();
        byte[] data = entry.storeBytes != null ? entry.storeBytes : ByteUtil.toBytes(entry.store == null ? "" : entry.store);
        store.setKeyEntry(entry.storeType, data, entry.password);
        // The store returns the entries for the alias, appended to out in the order given.
        Credential[] chain = store.getEntries(alias);
        for (int i = 0; i < chain.length; i++) {
            out.add(chain[i]);
        }
    }

    /** The EC or Edwards key of a credential's private key data (PKCS#8). */
    public static KeyBundle2 parse(Credential credential) {
        HandshakeState hs = new HandshakeState();
        // The credential's private key data goes through readPrivateKey, so DER or base64 PKCS#8
        // is accepted; RSA and DSA keys are then refused by keyBundleOf.
        readPrivateKey(hs, credential.privateKeyData);
        return keyBundleOf(hs);
    }

    /** The elliptic-curve key of key data; other kinds of key are refused. */
    static KeyBundle2 keyBundleOf(HandshakeState hs) {
        // State 3 gives the EC block and 4 the Edwards block; any other state, RSA and DSA
        // included, throws with the state number.
        if (hs.state == 3) return hs.keyBlockA;
        if (hs.state == 4) return hs.keyBlockB;
        throw new CryptoException(271, String.valueOf(hs.state));
    }
}
