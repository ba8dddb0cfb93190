package app.format;

/**
 * Keccak digest configured with a 256-bit length and a 168-byte rate.
 */
public class TableConfig extends KeccakDigest {

	/* BEGIN METHODS */
	public TableConfig() {
		// A 168-byte rate is 1344 bits, leaving a 256-bit capacity.
		tag = 256;
		rate = 168;
	}
	/* END METHODS */
}
