/*
 * Reads and writes a tag 0x30 sequence of a version, a serial number, a signature algorithm
 * element, an optional 0xa0 container and trailing raw bytes. readContent can stop early and be
 * called again: each child reports done, and a child that is not yet done makes the method return
 * its offset.
 */
package app.format;

public class ContextSequence extends TlvReader {
    public CipherVariant version = new CipherVariant();
    public Marker2 serialNumber = new Marker2();
    public PlainElement signatureAlgorithm = new PlainElement();
    public ContainerElement validity = new ContainerElement();
    public byte[] optionalData = null;
    public boolean hasOptional = false;

    public ContextSequence() {
        expectedTag = 0x30;
        validity.valid = false;
        validity.expectedTag = 0xa0;
    }

    @Override
    public void encodeTo(BerBuffer berBuffer) {
        BerBuffer inner = new BerBuffer();
        inner.writeLengthPrefixed(version.value3, version.expectedTag);
        serialNumber.encodeTo(inner);
        inner.writeRaw(signatureAlgorithm.value, signatureAlgorithm.expectedTag);
        if (validity.valid) {
            validity.expectedTag = 0xa0;
            validity.encodeTo(inner);
        }
        if (optionalData != null) inner.writeBytes(optionalData);
        inner.tagNumber = expectedTag;
        berBuffer.writeEncoded(inner.encode());
    }
    @Override
    public int readContent(byte[] data, int offset) {
        // end marks where this sequence's content stops; the three fixed fields alone may fill it.
        int end = length + offset;
        offset = version.parse(data, offset);
        if (!version.done) return offset;
        offset = serialNumber.parse(data, offset);
        if (!serialNumber.done) return offset;
        offset = signatureAlgorithm.parse(data, offset);
        if (!signatureAlgorithm.done) return offset;
        if (offset == end) return readEndOfContents(data, offset);

        // hasOptional makes the 0xa0 check happen once, so a resumed call keeps the first
        // decision. When no byte is available yet, the method returns and decides on a later call.
        if (!hasOptional) {
            if (offset >= data.length) return offset;
            if ((data[offset] & 0xff) == 0xa0) validity.valid = true;
            hasOptional = true;
        }
        if (validity.valid) offset = validity.parse(data, offset);
        // whatever remains up to the end of this sequence is kept as raw bytes
        if (offset < end && end <= data.length)
            optionalData = ByteUtil.copyRange(data, offset, end - offset);
        else end = offset;
        return readEndOfContents(data, end);
    }
}
