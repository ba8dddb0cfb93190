package app.format;

import common.net.core.util.AddressUtils;

public class SealedBlob extends HmacBase {
    public SealedBlob(byte[] key) {
        super(AddressUtils.build("", 0, 3, 51), key);
    }
}
