/*
 * Implements the listener with logging and certificate callbacks that do nothing, while the
 * constructor fills a table from attribute type names to their OIDs. The OID constants group
 * attribute types by the string type their values are written in.
 */
package app.format;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * A certificate manager listener that also keeps the DER encodings of the names it has seen and,
 * when asked, the certificates themselves.
 */
public class ListenerImpl implements Listener {
    // Attributes written as PrintableString (country, serial number, DN qualifier) and as
    // IA5String (e-mail address, domain component, unstructured name, mail), RFC 5280 / 4519.
    public static final String printableOid = "2.5.4.6";
    public static final String printableOidAlt = "2.5.4.5";
    public static final String printableOidExtra = "2.5.4.46";
    /**
     * ia5Oid and ia5OidAlt equal the OIDs mapped from E and DC below, and printableOidAlt the one
     * mapped from SERIALNUMBER.
     */
    public static final String ia5Oid = "1.2.840.113549.1.9.1";
    public static final String ia5OidAlt = "0.9.2342.19200300.100.1.25";
    public static final String ia5OidExtra = "1.2.840.113549.1.9.2";
    public static final String ia5OidLast = "0.9.2342.19200300.100.1.3";

    /**
     * Static, so one list is shared by every instance.
     */
    public static Vector certificates = new Vector();

    public Map encodedNames = new Hashtable();
    /**
     * Keys are the uppercase names exactly as listed; a lookup with other casing finds nothing.
     */
    public Map attributeOids = new Hashtable();
    /**
     * Stays false unless a caller sets it.
     */
    public boolean collectCertificates = false;

    public ListenerImpl() {
        // Attribute type names of RFC 4514 and their OIDs.
        String[][] names = {{"CN", "2.5.4.3"}, {"C", "2.5.4.6"}, {"L", "2.5.4.7"}, {"ST", "2.5.4.8"},
                {"STREET", "2.5.4.9"}, {"O", "2.5.4.10"}, {"OU", "2.5.4.11"}, {"T", "2.5.4.12"},
                {"SERIALNUMBER", "2.5.4.5"}, {"DC", "0.9.2342.19200300.100.1.25"},
                {"UID", "0.9.2342.19200300.100.1.1"}, {"E", "1.2.840.113549.1.9.1"}};
        for (int i = 0; i < names.length; i++) {
            // Each name appears once, so no entry replaces another.
            attributeOids.put(names[i][0], names[i][1]);
        }
    }

    public void log(int level, String message, String tag) {
    }

    public void onCertificate(byte[] encoded, String subject, String issuer, String serial, int flags, int extraFlags) {
    }
}
