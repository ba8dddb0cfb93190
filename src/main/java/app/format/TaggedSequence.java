/*
 * Parses a PFX, possibly across several calls: first version, then authSafe, then a one-time
 * decision on whether MAC data follows, then the MAC and end of contents. macChecked and
 * contentEnd carry that decision and the content end from one call to the next.
 */
package app.format;

/**
 * A PFX: SEQUENCE { version INTEGER, authSafe ContentInfo, macData OPTIONAL (kept raw) }.
 */
public class TaggedSequence extends TlvReader {
    public CipherVariant version = new CipherVariant();
    public ChainedDecoder valueElement = new ChainedDecoder();
    public FlaggedElement macData = new FlaggedElement();
    public boolean macChecked = false;
    public int contentEnd = -1;

    public TaggedSequence() {
        expectedTag = 0x30;
        // Starts with no MAC, so encodeTo leaves it out until one is parsed or set.
        macData.valid = false;
    }

    @Override
    public void encodeTo(BerBuffer buffer) {
        BerBuffer inner = new BerBuffer();
        inner.writeLengthPrefixed(version.value3, version.expectedTag);
        valueElement.encodeTo(inner);
        if (macData.valid) inner.writeRaw(macData.value, macData.expectedTag);
        inner.tagNumber = expectedTag;
        buffer.writeEncoded(inner.encode());
    }

    @Override
    public int readContent(byte[] data, int offset) {
        // Fixed on the first call from the start offset plus length, and kept on later calls.
        if (contentEnd < 0) contentEnd = offset + length;
        offset = version.parse(data, offset);
        if (!version.done) return offset;
        offset = valueElement.parse(data, offset);
        if (!valueElement.done) return offset;
        // The optional MAC data is a SEQUENCE; its tag is looked at once.
        if (!macChecked) {
            // With indefinite length, the tag byte decides whether MAC data follows, and the check
            // waits until at least two bytes remain. An end-of-contents 00 00 then reads as no
            // MAC. With definite length, any bytes left before contentEnd mean MAC data is
            // present.
            if (indefinite) {
                if (offset + 1 >= data.length) return offset;
                macData.valid = (data[offset] & 0xff) == 0x30;
            } else {
                macData.valid = offset < contentEnd;
            }
            macChecked = true;
        }
        if (macData.valid) {
            offset = macData.parse(data, offset);
            if (!macData.done) return offset;
        }
        return readEndOfContents(data, offset);
    }
}
