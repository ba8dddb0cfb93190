/*
 * Reads and writes a DER SEQUENCE (tag 48) holding issuer and then serialNumber.
 */
package app.format;

/**
 * IssuerAndSerialNumber (RFC 5652 section 10.2.4): SEQUENCE { issuer Name, serialNumber
 * CertificateSerialNumber }, the issuer kept as its raw encoding.
 */
public class ZeroBody extends TlvReader {
    public DerOctetString issuer = new DerOctetString();
    public KeyedRecord serialNumber = new KeyedRecord();

    public ZeroBody() {
        this.expectedTag = 48;
    }

    @Override
    public void encodeTo(BerBuffer out) {
        // Both children are encoded into a scratch buffer, which is tagged 48 and written out as
        // one element.
        BerBuffer buffer = new BerBuffer();
        this.issuer.encodeTo(buffer);
        this.serialNumber.encodeTo(buffer);
        buffer.tagNumber = this.expectedTag;
        out.writeEncoded(buffer.encode());
    }

    @Override
    public int readContent(byte[] data, int offset) {
        int offset2 = this.issuer.parse(data, offset);
        // Returns the offset reached while issuer is incomplete, so serialNumber is parsed only
        // after issuer is done.
        if (!this.issuer.done) {
            return offset2;
        }
        int offset3 = this.serialNumber.parse(data, offset2);
        return this.serialNumber.done ? readEndOfContents(data, offset3) : offset3;
    }
}
