/*
 * Writes and reads a DER SEQUENCE made of a chained encoder element, an Int32Node and an optional
 * trailing INTEGER. readContent parses the children in order and returns the offset reached as
 * soon as one is not done. Whether the trailing INTEGER is present is decided once and kept in
 * optionalResolved and optionalPresent, which encodeTo also reads.
 */
package app.format;

public class MessageCodec extends TlvReader {
    public ChainedEncoder encoder = new ChainedEncoder();
    public Int32Node number = new Int32Node();
    public Asn1Integer optionalInteger = new Asn1Integer();
    public boolean optionalResolved = false;
    public boolean optionalPresent = false;

    public MessageCodec() {
        // 48 is the constructed SEQUENCE tag (0x30).
        this.expectedTag = 48;
    }

    @Override // app.format.TlvReader
    public void encodeTo(BerBuffer derSequence) {
        BerBuffer derSequence2 = new BerBuffer();
        this.encoder.encodeTo(derSequence2);
        this.number.encodeTo(derSequence2);
        Asn1Integer asn1Integer = this.optionalInteger;
        if (this.optionalPresent) {
            derSequence2.writeLengthPrefixed(asn1Integer.value3, asn1Integer.expectedTag);
        }
        // The outer tag is set only after every child has been written into the inner buffer.
        derSequence2.tagNumber = this.expectedTag;
        derSequence.writeEncoded(derSequence2.encode());
    }

    @Override // app.format.TlvReader
    public int readContent(byte[] data, int offset) {
        int afterEncoder = this.encoder.parse(data, offset);
        if (!this.encoder.done) {
            return afterEncoder;
        }
        int offset2 = this.number.parse(data, afterEncoder);
        if (!this.number.done) {
            return offset2;
        }
        // The trailing integer is optional; whether it is present is decided once from its tag.
        if (!this.optionalResolved) {
            // With no byte left to inspect, presence stays unresolved and is checked again on the
            // next call.
            if (offset2 >= data.length) {
                return offset2;
            }
            // Tag byte 2 is INTEGER; any other byte means the field is absent.
            this.optionalPresent = (data[offset2] & 255) == 2;
            this.optionalResolved = true;
        }
        Asn1Integer asn1Integer = this.optionalInteger;
        return readEndOfContents(data, this.optionalPresent ? asn1Integer.parse(data, offset2) : offset2);
    }
}
