/*
 * Creates an HmacBase from a name decoded by AddressUtils and the caller's key.
 */
package app.format;

import app.format2.AddressUtils;

public class SealedBlob extends HmacBase {
    public SealedBlob(byte[] key) {
        super(AddressUtils.decodeString("", 0, 3, 51), key);
    }
}
