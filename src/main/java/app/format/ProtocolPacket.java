/*
 * Encodes and parses a BER structure with tag 48, the ASN.1 universal constructed SEQUENCE. A
 * header comes first, and its value3 selects an optional body. That body is followed by a common
 * node and a footer. Encoding and parsing walk the parts in the same order, so any change to one
 * must be mirrored in the other.
 */
package app.format;

public class ProtocolPacket extends TlvReader {
    public CipherVariant header = new CipherVariant();
    public ZeroBody bodyZero = new ZeroBody();
    public CompactSettings bodyTwo = new CompactSettings();
    public DefaultNode bodyCommon = new DefaultNode();
    public SimpleBlock footer = new SimpleBlock();

    public ProtocolPacket() {
        this.expectedTag = 48;
    }

    /**
     * Parts are written into a separate buffer first, so the outer tag and length can wrap the
     * finished content in one step.
     */
    @Override
    public void encodeTo(BerBuffer out) {
        BerBuffer content = new BerBuffer();
        content.writeLengthPrefixed(this.header.value3, this.header.expectedTag);
        // value3 of 0 adds bodyZero and 2 adds bodyTwo; any other value adds no optional body.
        if (this.header.value3 == 0) {
            this.bodyZero.encodeTo(content);
        } else if (this.header.value3 == 2) {
            content.writeRaw(this.bodyTwo.value, this.bodyTwo.expectedTag);
        }

        this.bodyCommon.encodeTo(content);
        content.writeRaw(this.footer.value, this.footer.expectedTag);
        content.tagNumber = this.expectedTag;
        out.writeEncoded(content.encode());
    }

    /**
     * Each part is parsed in sequence. When a part reports it is not done, the offset reached so
     * far is returned at once, and later parts are left unread.
     */
    @Override
    public int readContent(byte[] data, int offset) {
        offset = this.header.parse(data, offset);
        if (!this.header.done) {
            return offset;
        } else {
            if (this.header.value3 == 0) {
                offset = this.bodyZero.parse(data, offset);
                if (!this.bodyZero.done) {
                    return offset;
                }
            } else if (this.header.value3 == 2) {
                offset = this.bodyTwo.parse(data, offset);
                if (!this.bodyTwo.done) {
                    return offset;
                }
            }

            offset = this.bodyCommon.parse(data, offset);
            if (!this.bodyCommon.done) {
                return offset;
            } else {
                offset = this.footer.parse(data, offset);
                if (!this.footer.done) {
                    return offset;
                } else {
                    // Only after the footer is complete is the end of the contents read.
                    offset = this.readEndOfContents(data, offset);
                    return offset;
                }
            }
        }
    }
}
