/*
 * Reads a version element and then the encrypted content element, resuming at whichever child is
 * not yet done and returning the offset reached. encodeTo writes the version's stored value with
 * its tag, then the content, and wraps both under the SEQUENCE tag.
 */
package app.format;

/**
 * Encrypted content: SEQUENCE { version INTEGER, encryptedContentInfo }.
 */
public class NestedSequence extends TlvReader {
    public CipherVariant version = new CipherVariant();
    public CodecPipeline bodyElement = new CodecPipeline();

    public NestedSequence() {
        expectedTag = 0x30;
    }

    @Override
    public void encodeTo(BerBuffer buffer) {
        BerBuffer inner = new BerBuffer();
        inner.writeLengthPrefixed(version.value3, version.expectedTag);
        bodyElement.encodeTo(inner);
        inner.tagNumber = expectedTag;
        buffer.writeEncoded(inner.encode());
    }

    @Override
    public int readContent(byte[] data, int offset) {
        offset = version.parse(data, offset);
        if (!version.done) return offset;
        offset = bodyElement.parse(data, offset);
        if (!bodyElement.done) return offset;
        // Both children are done, so only the end of this element remains.
        return readEndOfContents(data, offset);
    }
}
