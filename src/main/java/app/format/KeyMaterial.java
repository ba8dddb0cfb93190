/*
 * KeySpec built from key bytes and a variant spec, holding no state.
 */
package app.format;

import java.security.spec.KeySpec;

public class KeyMaterial implements KeySpec {
    public KeyMaterial(byte[] keyBytes, KeyVariantSpec keyVariantSpec) {
    }
}
