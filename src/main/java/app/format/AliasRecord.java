/*
 * A plain mutable holder: strings start empty, certificate and keyBytes start null, and generated
 * starts false; nothing here fills or checks them.
 */
package app.format;

/**
 * A certificate held by a key store, with its alias, friendly name and cached digests.
 */
public class AliasRecord {
    public String alias = "";
    public String label = "";
    public AsnSequenceParser certificate = null;
    public String shortHash = "";
    public String mediumHash = "";
    public String longHash = "";
    public String description = "";
    public boolean generated = false;
    public byte[] keyBytes = null;
}
