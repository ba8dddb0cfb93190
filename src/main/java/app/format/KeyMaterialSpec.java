/*
 * A KeySpec whose constructor takes key material and a variant but stores neither of them.
 */
package app.format;

import java.security.spec.KeySpec;

public class KeyMaterialSpec implements KeySpec {
	public KeyMaterialSpec(byte[] material, KeyVariantSpec variant) {
	}
}
