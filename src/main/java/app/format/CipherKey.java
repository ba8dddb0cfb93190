/*
 * Maps TLS cipher suite names and codes to their components by splitting strings. parse finds a
 * name's index in the alias table. create(index, ...) splits that alias into key exchange, cipher,
 * key length, mode and hash. create(code, ...) and lookup convert between codes and names through
 * the same tables. The aliases and definitions arrays are read as parallel, so one index names the
 * same suite in both.
 */
package app.format;

/**
 * A TLS cipher suite read from its standard name, e.g. TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256:
 * key exchange ECDHE_RSA, bulk cipher AES with a 16-byte key in GCM mode, hash SHA256. For a
 * record state it also carries the suite's HMAC engine, its key and its output buffer.
 */
public class CipherKey {
    public int code;
    public String name = "";
    public String keyExchange = "";
    public String algorithmName = "";
    public int keyBytes;
    public String blockMode = "";
    public String hashName = "";
    public BinaryValue engine;
    public byte[] key;
    public byte[] buffer;

    /** Index of the suite name in aliases (an SSL_ prefix stands for TLS_), or -1. */
    public static int parse(String suiteName, String[] aliases) {
        // Trimming and upper-casing with Locale.ROOT make a match ignore case and surrounding
        // spaces without locale-specific letter rules, so " ssl_rsa_with_rc4_128_sha" matches
        // TLS_RSA_WITH_RC4_128_SHA.
        String name = suiteName.trim().toUpperCase(java.util.Locale.ROOT);
        if (name.startsWith("SSL_")) {
            name = "TLS_" + name.substring(4);
        }
        for (int i = 0; i < aliases.length; i++) {
            if (aliases[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The suite at index in CipherTables.aliases, with its code from definitions. */
    public static CipherKey create(int index, int[] definitions) {
        CipherKey suite = new CipherKey();
        suite.code = definitions[index];
        suite.name = CipherTables.aliases[index];
        // The first four characters, the TLS_ prefix, are skipped, and a name without _WITH_
        // leaves keyExchange empty.
        String rest = suite.name.substring(4);
        int with = rest.indexOf("_WITH_");
        if (with >= 0) {
            suite.keyExchange = rest.substring(0, with);
            rest = rest.substring(with + 6);
        }
        // The hash is everything after the last underscore: for AES_128_GCM_SHA256 that is SHA256,
        // which leaves AES_128_GCM to split into cipher, bits and mode.
        int hash = rest.lastIndexOf('_');
        suite.hashName = rest.substring(hash + 1);
        String[] parts = rest.substring(0, hash).split("_");
        suite.algorithmName = parts[0];
        if (parts[0].equals("AES")) {
            // AES names give the key size in bits, so 128 becomes 16 bytes and 256 becomes 32.
            suite.keyBytes = Integer.parseInt(parts[1]) / 8;
            suite.blockMode = parts[2];
        } else if (parts[0].equals("3DES")) {
            // 3DES names carry an extra token, as in 3DES_EDE_CBC, so the mode is the third part,
            // while DES names put it second.
            suite.keyBytes = 24;
            suite.blockMode = parts[2];
        } else if (parts[0].equals("DES")) {
            suite.keyBytes = 8;
            suite.blockMode = parts[1];
        } else if (parts[0].equals("RC4")) {
            suite.keyBytes = Integer.parseInt(parts[1]) / 8;
        } else if (parts[0].equals("CHACHA20")) {
            suite.keyBytes = 32;
            suite.blockMode = parts[1];
        }
        return suite;
    }

    /**
     * The suite with this code; when withMac is set and the suite has a separate MAC, its HMAC
     * engine and a buffer of the MAC's length come with it.
     */
    public static CipherKey create(int code, boolean withMac) {
        int index = 0;
        // The scan stops on the last entry, so a code missing from the table yields the last suite
        // rather than an error.
        while (index < CipherTables.definitions.length - 1 && CipherTables.definitions[index] != code) {
            index++;
        }
        CipherKey suite = create(index, CipherTables.definitions);
        if (withMac && !suite.hasMac()) {
            suite.engine = CryptoUtils.getBinaryValue("hmac" + suite.macName());
            // The MAC output length in bytes follows the hash: 16 for MD5, 20 for SHA, 48 for
            // SHA384, and 32 for anything else, such as SHA256.
            suite.buffer = new byte[suite.hashName.equals("MD5") ? 16 : suite.hashName.equals("SHA") ? 20 : suite.hashName.equals("SHA384") ? 48 : 32];
        }
        return suite;
    }

    /** The suite's code, or 0 for an unknown name (or, when restricted, a cipher other than AES and 3DES). */
    public static int lookup(String suiteName, boolean restricted) {
        int index = parse(suiteName, CipherTables.aliases);
        if (index < 0) {
            return 0;
        }
        CipherKey suite = create(index, CipherTables.definitions);
        // For example, a CHACHA20 or RC4 suite returns 0 when restricted is set, even though its
        // name is known.
        if (restricted && !suite.algorithmName.equals("AES") && !suite.algorithmName.equals("3DES")) {
            return 0;
        }
        return suite.code;
    }

    /** Whether the MAC is part of the cipher (an AEAD mode), so no separate hash MACs the records. */
    public boolean hasMac() {
        return blockMode.equals("GCM") || blockMode.equals("CCM") || blockMode.equals("POLY1305");
    }

    public String macName() {
        return hashName.equals("SHA") ? "SHA1" : hashName;
    }

    public long digestValue() {
        return code;
    }

    public String cipherMode() {
        return keyExchange;
    }
}
