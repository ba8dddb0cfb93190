/*
 * Reads and writes a tag 0x30 sequence of a version, a serial number, a signature structure, an
 * optional 0xa0 validity part, an optional 0xa1 attributes part and a final 0x31 extensions block.
 * readContent is resumable: each part reports done, and the method returns its offset whenever a
 * part needs more data.
 */
package app.format;

public class TbsSequence extends TlvReader {
    public CipherVariant version = new CipherVariant();
    public SerialNumberElement serialNumber = new SerialNumberElement();
    public ChainedDecoder signature = new ChainedDecoder();
    public SequenceNode3 validity = new SequenceNode3();
    public FlaggedElement attributes = new FlaggedElement();
    public ListSequence extensionsBlock = new ListSequence();
    public boolean hasValidity = false;
    public boolean hasExtensions = false;

    public TbsSequence() {
        expectedTag = 0x30;
        validity.expectedTag = 0xa0;
        attributes.valid = false;
    }

    /**
     * The given ParamsSource goes to the signature decoder; otherwise this matches the no-argument
     * constructor.
     */
    public TbsSequence(ParamsSource params) {
        signature = new ChainedDecoder(params);
        expectedTag = 0x30;
        validity.expectedTag = 0xa0;
        attributes.valid = false;
    }

    @Override
    public void encodeTo(BerBuffer berBuffer) {
        BerBuffer inner = new BerBuffer();
        // Encoding always writes version 1, overwriting whatever value3 held.
        version.value3 = 1;
        inner.writeLengthPrefixed(version.value3, version.expectedTag);
        serialNumber.encodeTo(inner);
        signature.encodeTo(inner);
        if (validity.valid) {
            validity.expectedTag = 0xa0;
            validity.encodeTo(inner);
        }
        if (attributes.valid) {
            attributes.expectedTag = 0xa1;
            // Attributes are written as their raw value under tag 0xa1.
            inner.writeRaw(attributes.value, 0xa1);
        }
        extensionsBlock.encodeTo(inner);
        inner.tagNumber = expectedTag;
        berBuffer.writeEncoded(inner.encode());
    }

    @Override
    public int readContent(byte[] data, int offset) {
        offset = version.parse(data, offset);
        if (!version.done) return offset;
        offset = serialNumber.parse(data, offset);
        if (!serialNumber.done) return offset;
        offset = signature.parse(data, offset);
        if (!signature.done) return offset;

        // hasValidity and hasExtensions fix each optional-part decision on the first pass, so
        // resumed calls skip straight to parsing. When the next byte has not arrived yet, the
        // method returns and decides on a later call.
        if (!hasValidity) {
            if (offset >= data.length) return offset;
            if ((data[offset] & 0xff) == 0xa0) {
                validity.valid = true;
            } else {
                validity.valid = false;
            }
            hasValidity = true;
        }
        if (validity.valid) {
            offset = validity.parse(data, offset);
            if (!validity.done) return offset;
        }
        if (!hasExtensions) {
            if (offset >= data.length) return offset;
            // Example: a next byte of 0x31 marks the attributes as absent, and that byte starts
            // extensionsBlock.
            if ((data[offset] & 0xff) == 0xa1) {
                attributes.valid = true;
            } else {
                attributes.valid = false;
            }
            hasExtensions = true;
        }
        if (attributes.valid) {
            offset = attributes.parse(data, offset);
            if (!attributes.done) return offset;
        }
        offset = extensionsBlock.parse(data, offset);
        if (!extensionsBlock.done) return offset;
        return readEndOfContents(data, offset);
    }
}
