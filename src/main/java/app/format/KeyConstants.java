/*
 * Dotted-decimal OID strings that parsers compare with equals against decoded OIDs, as
 * MessageDecoder does to pick a bag parser. Key algorithm OIDs, PKCS #12 bag and attribute types,
 * and password-based encryption identifiers are grouped separately.
 */
package app.format;

/**
 * Object identifiers of key types, PKCS#12 bags, attributes and password-based ciphers
 * (RFC 8017, RFC 3279, RFC 5480, RFC 8410, RFC 7292, RFC 2985).
 */
public class KeyConstants {
    public static final String RSA_KEY_OID = "1.2.840.113549.1.1.1";
    public static final String DSA_KEY_OID = "1.2.840.10040.4.1";
    public static final String EC_KEY_OID = "1.2.840.10045.2.1";
    public static final String EDWARDS_KEY_OID = "1.3.101.112";
    public static final String EDWARDS_ALT_KEY_OID = "1.3.101.113";

    // SubjectPublicKeyInfo key types, by the shape of their key bits
    public static final String SIMPLE_MESSAGE = RSA_KEY_OID;
    /**
     * Each alias is the very same string as the key OID it is set from, so matching on either name
     * gives the same result.
     */
    public static final String INTEGER = DSA_KEY_OID;
    public static final String RECORD = EC_KEY_OID;
    public static final String RECORD_A = EDWARDS_KEY_OID;
    public static final String RECORD_B = EDWARDS_ALT_KEY_OID;

    /**
     * Bag type identifiers; MessageDecoder picks its bag parser by comparing against the first
     * three.
     */
    public static final String KEY_BAG_OID = "1.2.840.113549.1.12.10.1.1";
    public static final String SHROUDED_KEY_BAG_OID = "1.2.840.113549.1.12.10.1.2";
    public static final String CERT_BAG_OID = "1.2.840.113549.1.12.10.1.3";
    public static final String X509_CERT_OID = "1.2.840.113549.1.9.22.1";
    /**
     * Attribute types that appear in a bag's optional attribute set.
     */
    public static final String FRIENDLY_NAME_OID = "1.2.840.113549.1.9.20";
    public static final String LOCAL_KEY_ID_OID = "1.2.840.113549.1.9.21";

    /**
     * The six password-based encryption identifiers of the PKCS #12 arc, differing only in their
     * last number.
     */
    public static final String PBE_STREAM_128_OID = "1.2.840.113549.1.12.1.1";
    public static final String PBE_STREAM_40_OID = "1.2.840.113549.1.12.1.2";
    public static final String PBE_BLOCK_192_OID = "1.2.840.113549.1.12.1.3";
    public static final String PBE_BLOCK_128_OID = "1.2.840.113549.1.12.1.4";
    public static final String PBE_VARIABLE_128_OID = "1.2.840.113549.1.12.1.5";
    public static final String PBE_VARIABLE_40_OID = "1.2.840.113549.1.12.1.6";
}
