/*
 * Holds the details of one certificate. Every field starts non-null (an empty string, the shared
 * empty array or an empty Vector) except keyData, so readers need not null-check them.
 */
package app.format;

import java.util.Vector;

/**
 * Details of one certificate: its encoding, names, validity, key and signature algorithms,
 * serial number, digests and extensions (a Vector of NamedValue).
 */
public class BlockInfo {
    public byte[] encoded = Environment2.EMPTY_BYTES;
    public String fingerprint = "";
    public String secondFingerprint = "";
    public String notBefore = "";
    public String notAfter = "";
    public Vector extensions = new Vector();
    public String issuer = "";
    public String issuerX500 = "";
    public String subject = "";
    public String subjectX500 = "";
    public String alias = "";
    public String currentAlias = "";
    public String algorithm = "";
    public String serialHex = "";
    public String sigAlgName = "";
    public String description = "";
    public boolean generated = false;
    public byte[] keyData = null;

    public void setEncoded(byte[] encoded) {
        // A null argument becomes the shared empty array, which keeps encoded non-null as it is at
        // construction.
        this.encoded = encoded == null ? Environment2.EMPTY_BYTES : ByteUtil.copyBytes(encoded);
    }
}
