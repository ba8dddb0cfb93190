/*
 * Holds a key variant as an AlgorithmParameterSpec; the constructor accepts only 3, 4, 5 or 6 and
 * throws CryptoException code 280 otherwise.
 */
package app.format;

import java.io.Serializable;
import java.security.spec.AlgorithmParameterSpec;

/**
 * A key variant specification; accepted variants are 3 to 6.
 */
public class KeyVariantSpec implements AlgorithmParameterSpec, Serializable {

	public int keyVariant;

	public KeyVariantSpec(int keyVar) {
		if (keyVar != 3 && keyVar != 4 && keyVar != 5 && keyVar != 6) {
			throw new CryptoException(280, StringDecoder.lookup(19751, 24, 8));
		}
		keyVariant = keyVar;
	}
}
