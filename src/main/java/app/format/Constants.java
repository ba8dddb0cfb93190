/*
 * Collects object identifier strings that the typed ASN.1 readers compare to choose how to read a
 * structure's parts. Several are taken from KeyConstants rather than written out here.
 */
package app.format;

/**
 * Object identifiers that choose how typed ASN.1 structures read their parts
 * (RFC 2315, RFC 8018, RFC 3279, RFC 5480, RFC 8018 B.2).
 */
public class Constants {
    // content types of a content info
    public static final String constructedStringOid = "1.2.840.113549.1.7.1";
    public static final String tbsOid = "1.2.840.113549.1.7.2";
    public static final String compositeOid = "1.2.840.113549.1.7.3";
    public static final String paddingOid = "1.2.840.113549.1.7.4";
    public static final String mixedChainOid = "1.2.840.113549.1.7.5";
    public static final String nestedSequenceOid = "1.2.840.113549.1.7.6";

    // algorithm identifiers whose parameters have a known type
    public static final String extendedSequenceType = "1.2.840.113549.1.5.13";
    /**
     * objectIdentifierType, version and SEGMENT_OID all hold KeyConstants.EC_KEY_OID, so an equals
     * test against one of them also matches the other two.
     */
    public static final String objectIdentifierType = KeyConstants.EC_KEY_OID;
    /**
     * Holds the same string as KeyConstants.DSA_KEY_OID.
     */
    public static final String sessionStateType = KeyConstants.DSA_KEY_OID;
    public static final String int32Type = "1.2.840.113549.3.7";
    public static final String integerAndOidType = "1.2.840.113549.3.2";

    // the public-key algorithm of an EC key
    public static final String version = KeyConstants.EC_KEY_OID;
    public static final String SEGMENT_OID = KeyConstants.EC_KEY_OID;
    public static final String EXPECTED_OID = KeyConstants.X509_CERT_OID;

    // other names of a general name: user principal name (UTF8String) and object GUID (OCTET STRING)
    public static final String FIXED12_OID = "1.3.6.1.4.1.311.20.2.3";
    public static final String INT32_OID = "1.3.6.1.4.1.311.25.1";

    // the default mask generation of RSASSA-PSS and RSAES-OAEP: MGF1 with SHA-1 (RFC 8017 A.2)
    public static final String defaultSettingsTag = "1.2.840.113549.1.1.8";
    /**
     * optionsTag is the SHA-1 identifier, the hash used inside that default MGF1.
     */
    public static final String optionsTag = "1.3.14.3.2.26";
}
