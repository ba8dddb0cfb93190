package app.format;

import shared.codec.util.common.AddressUtils;

public class MessageException extends IllegalArgumentException {
	public MessageException(String type) {
		super(AddressUtils.decodeText("", 0, 10, 109) + type + AddressUtils.decodeText("", 10, 16, 63));
	}

}
