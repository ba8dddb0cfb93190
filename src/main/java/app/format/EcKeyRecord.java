/*
 * Holds one JWE header as numeric ids and buffers. algorithmId and encryptionId index the label
 * tables, the uses and is tests classify by index range, and collectFields turns the record into
 * named entries for the base class to encode. The encoded header text is kept apart from the
 * parsed fields, and clear returns everything to the unset state for reuse.
 */
package app.format;

import java.util.Vector;

import app.format2.AddressUtils;

/**
 * JWE protected header (RFC 7516 section 4, RFC 7518 sections 4 and 5): the key management
 * algorithm, the content encryption, compression and the algorithm parameters (epk, apu, apv,
 * p2s, p2c, and through the base class iv and tag).
 */
public class EcKeyRecord extends MessageBuilder {
    // "alg" values in RFC 7518 section 4.1 order; algorithmId indexes them.
    public static final String typeLabel0 = "RSA1_5";
    public static final String typeLabel1 = "RSA-OAEP";
    public static final String typeLabel2 = "RSA-OAEP-256";
    public static final String typeLabel3 = "A128KW";
    public static final String typeLabel4 = "A192KW";
    public static final String typeLabel5 = "A256KW";
    public static final String typeLabel6 = "dir";
    public static final String typeLabel7 = "ECDH-ES";
    public static final String typeLabel8 = "ECDH-ES+A128KW";
    public static final String typeLabel9 = "ECDH-ES+A192KW";
    public static final String typeLabel10 = "ECDH-ES+A256KW";
    public static final String typeLabel11 = "A128GCMKW";
    public static final String typeLabel12 = "A192GCMKW";
    public static final String typeLabel13 = "A256GCMKW";
    public static final String typeLabel14 = "PBES2-HS256+A128KW";
    public static final String typeLabel15 = "PBES2-HS384+A192KW";
    public static final String typeLabel16 = "PBES2-HS512+A256KW";
    // "enc" values in RFC 7518 section 5.1 order; encryptionId indexes them.
    public static final String formatName0 = "A128CBC-HS256";
    public static final String formatName1 = "A192CBC-HS384";
    public static final String formatName2 = "A256CBC-HS512";
    public static final String formatName3 = "A128GCM";
    public static final String formatName4 = "A192GCM";
    public static final String formatName5 = "A256GCM";

    /**
     * Order matters: the range tests below depend on these indices, so index 7 is ECDH-ES and 8 to
     * 10 are its key-wrap forms.
     */
    static final String[] TYPE_LABELS = {typeLabel0, typeLabel1, typeLabel2, typeLabel3, typeLabel4,
        typeLabel5, typeLabel6, typeLabel7, typeLabel8, typeLabel9, typeLabel10, typeLabel11,
        typeLabel12, typeLabel13, typeLabel14, typeLabel15, typeLabel16};
    static final String[] FORMAT_NAMES = {formatName0, formatName1, formatName2, formatName3,
        formatName4, formatName5};
    /**
     * Indexed by encryptionId. The CBC-HS sizes are twice the AES size because the key splits into
     * a MAC half and an encryption half, so A128CBC-HS256 takes 32 bytes.
     */
    static final int[] CONTENT_KEY_LENGTHS = {32, 48, 64, 16, 24, 32};
    // Curve names (RFC 7518 6.2.1.1, RFC 8037) by KeyBundle2.keyType.
    static final String[] CURVES = {"P-256", "P-384", "P-521", "Ed25519", "Ed448", "X25519", "X448"};

    /**
     * -1 means unset: isValid rejects it, and the name lookups and keyLength give "" and 0.
     */
    public int algorithmId = -1;
    public int encryptionId = -1;
    public int iterationCount = 0;
    /** GCM key wrap IV and tag: the base class's iv and payload fields. */
    public TextBuffer ivBuffer = this.iv;
    /**
     * Both fields are set after the base constructor runs, so ivBuffer and tagBuffer are the
     * base's own objects; if the base later replaces iv or payload, these keep the old ones.
     */
    public TextBuffer tagBuffer = this.payload;
    /** p2s, the PBES2 salt input. */
    public TextBuffer saltBuffer = new TextBuffer();
    /** apu and apv. */
    public TextBuffer xCoordinate = new TextBuffer();
    public TextBuffer yCoordinate = new TextBuffer();
    /** zip. */
    public TextBuffer nameBuffer = new TextBuffer();
    public TextBuffer option = new TextBuffer();
    /** epk. */
    public SessionState parameters = new SessionState();
    /** The encoded header exactly as sent or received; it is the associated data. */
    public TextBuffer rawHeader = new TextBuffer();

    public void clear() {
        // ivBuffer and tagBuffer get no reset of their own here, being base objects; everything
        // declared in this class is cleared below.
        reset();
        algorithmId = -1;
        encryptionId = -1;
        iterationCount = 0;
        saltBuffer.reset();
        xCoordinate.reset();
        yCoordinate.reset();
        nameBuffer.reset();
        option.reset();
        parameters.reset();
        rawHeader.reset();
    }

    public boolean usesKeyTransport() {
        return algorithmId >= 0 && algorithmId <= 2;
    }

    public boolean usesKeyWrap() {
        return algorithmId >= 3 && algorithmId <= 5;
    }

    public boolean usesDirectKey() {
        return algorithmId == 6;
    }

    public boolean usesKeyAgreement() {
        return algorithmId >= 7 && algorithmId <= 10;
    }

    public boolean usesGcmKeyWrap() {
        return algorithmId >= 11 && algorithmId <= 13;
    }

    public boolean usesPassword() {
        return algorithmId >= 14 && algorithmId <= 16;
    }

    public boolean isCbcHmac() {
        return encryptionId >= 0 && encryptionId <= 2;
    }

    public boolean isGcm() {
        return encryptionId >= 3 && encryptionId <= 5;
    }

    /** dir and ECDH-ES send no encrypted key. */
    public boolean forbidsFirst() {
        return usesDirectKey() || algorithmId == 7;
    }

    /**
     * Same set as forbidsFirst: only algorithms that send no encrypted key accept an empty one.
     */
    public boolean allowsEmptyFirst() {
        return forbidsFirst();
    }

    public boolean isValid() {
        return algorithmId >= 0 && algorithmId < TYPE_LABELS.length && encryptionId >= 0
            && encryptionId < FORMAT_NAMES.length;
    }

    public void setEncryptionId(int id) {
        // No range check: an id outside 0 to 5 makes isValid false, keyLength 0 and encryptionName
        // empty.
        encryptionId = id;
    }

    /** Content encryption key length in bytes. */
    public int keyLength() {
        // For example, encryptionId 4 (A192GCM) gives 24.
        return encryptionId >= 0 && encryptionId < CONTENT_KEY_LENGTHS.length ? CONTENT_KEY_LENGTHS[encryptionId] : 0;
    }

    public String algorithmName() {
        return algorithmId >= 0 && algorithmId < TYPE_LABELS.length ? TYPE_LABELS[algorithmId] : "";
    }

    public String encryptionName() {
        return encryptionId >= 0 && encryptionId < FORMAT_NAMES.length ? FORMAT_NAMES[encryptionId] : "";
    }

    public String getCompression() {
        return nameBuffer.asString();
    }

    public void setRawHeader(String header) {
        rawHeader.assign(header);
    }

    /** Appends the encoded header and keeps it as the associated data. */
    public void appendTo(TextBuffer out) {
        // Re-encodes even when rawHeader held a received header, so the stored associated data
        // always equals what was just appended.
        rawHeader.reset();
        encodeInto(rawHeader);
        out.append(rawHeader.asString());
    }

    /** Associated data: the received encoded header, or the header this record encodes. */
    public void writeAssociatedData(TextBuffer out) {
        // A received header is used byte for byte, because encoding again could order or space
        // fields differently and break the match; only an empty one is filled by encoding.
        if (rawHeader.length() <= 0)
            encodeInto(rawHeader);
        out.append(rawHeader.asString());
    }

    @Override
    public void collectFields(Vector fields) {
        // alg and enc are always written, as empty strings when unset. String values pass 2, while
        // the epk JSON and the p2c number pass 1.
        addEntry(fields, "alg", algorithmName(), 2);
        addEntry(fields, "enc", encryptionName(), 2);
        if (nameBuffer.length() > 0)
            addEntry(fields, "zip", nameBuffer.asString(), 2);
        if (!parameters.isIdle())
            addEntry(fields, "epk", toJwk(parameters.header), 1);
        if (xCoordinate.length() > 0)
            addEntry(fields, "apu", base64url(xCoordinate.toBytes()), 2);
        if (yCoordinate.length() > 0)
            addEntry(fields, "apv", base64url(yCoordinate.toBytes()), 2);
        if (saltBuffer.length() > 0)
            addEntry(fields, "p2s", base64url(saltBuffer.toBytes()), 2);
        // p2c follows the algorithm, not a buffer: every PBES2 algorithm gets it, as 0 if never
        // set.
        if (usesPassword())
            addEntry(fields, "p2c", String.valueOf(iterationCount), 1);
    }

    static String toJwk(KeyBundle2 key) {
        JsonWriter w = new JsonWriter(null, new Object());
        w.beginObject();
        // keyType 0 to 2 gives an EC key with x and y, 3 to 6 an OKP key with only the public key
        // as x, and anything else an empty object; keyType 5, for instance, writes kty OKP and crv
        // X25519.
        if (key.keyType >= 0 && key.keyType <= 2) {
            w.nameValue("kty", "EC", 2);
            w.nameValue("crv", CURVES[key.keyType], 2);
            w.nameValue("x", base64url(key.firstPart), 2);
            w.nameValue("y", base64url(key.secondPart), 2);
        } else if (key.keyType > 2 && key.keyType < CURVES.length) {
            w.nameValue("kty", "OKP", 2);
            w.nameValue("crv", CURVES[key.keyType], 2);
            w.nameValue("x", base64url(key.publicKey), 2);
        }
        w.endObject();
        return w.getOutput();
    }

    /** Resolves backslash escapes (\\, \n, \r, \t, \xHH) in value into target. */
    public static void unescapeInto(String value, TextBuffer target) {
        // A backslash at the very end is kept as is; \x without two more characters keeps the x;
        // unknown escapes keep the character, so \" is a quote. Tracing "a\x41": after the x, "41"
        // parses as hex 65, 'A' is appended and both digits are skipped. Non-hex digits make
        // parseInt throw NumberFormatException.
        target.reset();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char e = value.charAt(++i);
                if (e == 'n') c = '\n';
                else if (e == 'r') c = '\r';
                else if (e == 't') c = '\t';
                else if (e == 'x' && i + 2 < value.length()) {
                    c = (char) Integer.parseInt(value.substring(i + 1, i + 3), 16);
                    i += 2;
                } else c = e;
            }
            target.appendChar(c);
        }
    }

    static String base64url(byte[] data) {
        TextBuffer out = new TextBuffer();
        // null data gives an empty string, not an exception.
        if (data != null)
            AddressUtils.encodeBytes(data, 0, data.length, 14, out);
        return out.asString();
    }
}
