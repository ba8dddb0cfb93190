/*
 * Holds one source's certificates, key-type names, selected certificate and key material as public
 * fields filled by other code. lookup is its only logic.
 */
package app.format;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Certificates and keys loaded from one source: the certificates (AsnSequenceParser), the key
 * type named for each, the selected certificate and the key material loaded for it.
 */
public class ResponseLoader {
    public Vector certificates = new Vector();
    public Vector typeNames = new Vector();
    public EncryptionContext primaryCert = null;
    /** Key material of the selected certificate. */
    public HandshakeState error = new HandshakeState();
    /** Key text by name. */
    public Hashtable keys = new Hashtable();

    /**
     * Returns "" for a name that is not in keys. A stored value must be a String, and a null name
     * throws NullPointerException, as Hashtable does.
     */
    public String lookup(String name) {
        Object key = keys.get(name);
        return key == null ? "" : (String) key;
    }
}
