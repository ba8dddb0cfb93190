package app.format;

/**
 * IssuerAndSerialNumber: SEQUENCE { issuer Name, serialNumber INTEGER }.
 */
public class PayloadElement extends TlvReader {
    public DerOctetString issuer = new DerOctetString();
    public IntegerValue serialNumber = new IntegerValue();

    public PayloadElement() {
        expectedTag = 0x30;
    }

    @Override
    public void encodeTo(BerBuffer buffer) {
        BerBuffer inner = new BerBuffer();
        issuer.encodeTo(inner);
        serialNumber.encodeTo(inner);
        inner.tagNumber = expectedTag;
        buffer.writeEncoded(inner.encode());
    }

    @Override
    public int readContent(byte[] data, int offset) {
        offset = issuer.parse(data, offset);
        if (!issuer.done) return offset;
        offset = serialNumber.parse(data, offset);
        if (!serialNumber.done) return offset;
        return readEndOfContents(data, offset);
    }
}
