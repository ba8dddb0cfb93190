/*
 * Holds one extension's OID, encoded value and critical flag as given, with no checks or copying.
 */
package app.format;

/**
 * A certificate extension: its OID, encoded value and critical flag.
 */
public class NamedValue {
    public String oid;
    public byte[] value;
    public boolean critical;

    public NamedValue(String oid, byte[] value, boolean critical) {
        this.oid = oid;
        this.value = value;
        this.critical = critical;
    }
}
