/*
 * An IllegalArgumentException whose message places the given type between two fixed texts.
 */
package app.format;

import app.format2.AddressUtils;

public class MessageException extends IllegalArgumentException {
	public MessageException(String type) {
		super(AddressUtils.decodeString("", 0, 10, 109) + type + AddressUtils.decodeString("", 10, 16, 63));
	}

}
