/*
 * Strips a leading "hmac" from the normalized name and passes the rest on as the digest name, with
 * a null key.
 */
package app.format;

/**
 * HMAC named as "hmac" followed by the digest name, e.g. "hmacsha256"; the key is set later.
 */
public class HmacDigest extends HmacBase {
    public HmacDigest(String name) {
        super(ProviderRegistry.normalize(name).replaceFirst("^hmac", ""), null);
    }
}
