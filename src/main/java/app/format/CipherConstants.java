/*
 * Holds fixed provider names, a one-byte wildcard, and a mapping from named-group ids to bit
 * sizes.
 */
package app.format;

/**
 * Constants shared by the key-exchange and connection code.
 */
public class CipherConstants {

    // SSL provider names that select the built-in TLS engine, and the thumbprint that trusts any
    // certificate.
    public static final String PROVIDER_INTERNAL = "internal";
    public static final String PROVIDER_BUILTIN = "builtin";
    public static final byte[] WILDCARD = {'*'};

    /**
     * Group size in bits for a requested finite-field group: the TLS named-group ids 256..260
     * (ffdhe2048..ffdhe8192, RFC 7919) give their sizes; any other value is already a size.
     */
    public static int blockSizeFor(int requested) {
        // For example, 258 maps to 4096, while a caller that passes 2048 directly gets 2048 back
        // unchanged.
        switch (requested) {
            case 256: return 2048;
            case 257: return 3072;
            case 258: return 4096;
            case 259: return 6144;
            case 260: return 8192;
            default: return requested;
        }
    }
}
