package app.format;

/**
 * Cached key entry.
 */
public class CachedKey {
    /** Alias of key (may be null) */
    public String alias;
    /** Key bytes */
    public byte[] key;
    public byte[] iv;
    /** Creation time in milliseconds */
    public long createdAt;

    public CachedKey(byte[] key, byte[] iv) {
        this.key = key;
        this.iv = iv;
        this.createdAt = System.currentTimeMillis();
    }

    /** Checks if alias matches */
    public boolean matchesAlias(String a) {
        // A null argument never matches, even when alias is null.
        return a == null ? false : a.equals(this.alias);
    }

    /** Checks if keys match */
    public boolean matchesKey(byte[] k) {
        // Throws if either k or key is null; it returns at the first differing byte.
        if (k.length != this.key.length) {
            return false;
        }

        for (int i = 0; i < k.length; i++) {
            if (k[i] != this.key[i]) {
                return false;
            }
        }

        return true;
    }
}
