/*
 * Exposes one decoded string constant and three identical helpers that pass their numbers to
 * AddressUtils.decodeString; the static block decodes further entries at class load and discards
 * them.
 */
package app.format;

import app.format2.AddressUtils;

public class StringTable {
	/**
	 * Initialized before the static block runs, following textual order.
	 */
	public static final String TEXT = TextFormatter.formatTripleB(0, 3, 110);

	// further entries are decoded at class load but not stored
	static {
		TextFormatter.formatTripleB(3, 3, 74);
		TextFormatter.formatTripleB(6, 3, 79);
		TextFormatter.formatTripleB(9, 3, 4);
		TextFormatter.formatTripleB(12, 3, 50);
		TextFormatter.formatTripleB(15, 3, 83);
		TextFormatter.formatTripleB(18, 3, 32);
		TextFormatter.formatTripleB(21, 3, 107);
	}

	public static String decode(int a, int b, int c) {
		return AddressUtils.decodeString("", a, b, c);
	}

	public static String get(int a, int b, int c) {
		return AddressUtils.decodeString("", a, b, c);
	}

	public static String formatTriple10(int a, int b, int c) {
		return AddressUtils.decodeString("", a, b, c);
	}
}
