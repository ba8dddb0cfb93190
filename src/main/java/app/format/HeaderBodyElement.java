/*
 * Element under tag 48 (0x30, the BER constructed SEQUENCE tag) holding an Int32Node header
 * followed by an Asn1Integer body.
 */
package app.format;

public class HeaderBodyElement extends TlvReader {
    public Int32Node header = new Int32Node();
    public Asn1Integer body = new Asn1Integer();

    public HeaderBodyElement() {
        this.expectedTag = 48;
    }

    @Override // app.format.TlvReader
    public void encodeTo(BerBuffer out) {
        BerBuffer buffer = new BerBuffer();
        this.header.encodeTo(buffer);
        buffer.writeLengthPrefixed(this.body.value3, this.body.expectedTag);
        buffer.tagNumber = this.expectedTag;
        out.writeEncoded(buffer.encode());
    }

    /**
     * Parses in order: the body only once the header is done, and end-of-contents only once the
     * body is done. Otherwise it returns the offset reached so far.
     */
    @Override // app.format.TlvReader
    public int readContent(byte[] in, int offset) {
        int offset2 = this.header.parse(in, offset);
        if (this.header.done) {
            int offset3 = this.body.parse(in, offset2);
            return this.body.done ? readEndOfContents(in, offset3) : offset3;
        }
        return offset2;
    }
}
