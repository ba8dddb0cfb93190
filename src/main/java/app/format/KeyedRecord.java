/*
 * Keeps the raw content bytes of a decoded integer, so that re-encoding writes those bytes back
 * instead of the parsed value.
 */
package app.format;

public class KeyedRecord extends IntegerValue {
    public byte[] headerBytes = null;

    @Override
    public void encodeTo(BerBuffer encoder) {
        if (this.headerBytes != null) {
            encoder.writeRaw(this.headerBytes, this.expectedTag);
        } else {
            encoder.writeTaggedBytes(this.value, this.expectedTag);
        }
    }

    @Override
    public int readContent(byte[] src, int srcOff) {
        int contentLen = this.length;
        // With a length of zero, headerBytes stays null and encodeTo falls back to value.
        if (contentLen > 0) {
            this.headerBytes = ByteUtil.copyRange(src, srcOff, contentLen);
        }
        return super.readContent(src, srcOff);
    }
}
