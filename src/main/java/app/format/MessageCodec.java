package app.format;

public class MessageCodec extends TlvReader {
    public ChainedEncoder encoder = new ChainedEncoder();
    public Int32Node number = new Int32Node();
    public Asn1Integer optionalInteger = new Asn1Integer();
    public boolean optionalResolved = false;

    public MessageCodec() {
        this.expectedTag = 48;
    }

    @Override // app.format.TlvReader
    public void writeTo(DerSequence derSequence) {
        DerSequence derSequence2 = new DerSequence();
        this.encoder.writeTo(derSequence2);
        this.number.writeTo(derSequence2);
        Asn1Integer asn1Integer = this.optionalInteger;
        // The optional integer is written only if it was present, which keeps re-encoding equal to
        // the input.
        if (asn1Integer.present) {
            derSequence2.writeLengthPrefixed(asn1Integer.content, asn1Integer.expectedTag);
        }
        derSequence2.tagNumber = this.expectedTag;
        derSequence.writeEncoded(derSequence2.encode());
    }

    @Override // app.format.TlvReader
    public int readContent(byte[] data, int offset) {
        int afterEncoder = this.encoder.parse(data, offset);
        // If the encoder has not finished, this returns right away so the same call can resume
        // with more data later.
        if (!this.encoder.done) {
            return afterEncoder;
        }
        int offset2 = this.number.parse(data, afterEncoder);
        if (!this.number.done) {
            return offset2;
        }
        // The trailing integer is optional; whether it is present is decided once from its tag.
        if (!this.optionalResolved) {
            if (offset2 >= data.length) {
                return offset2;
            }
            // The integer is taken as present only when the next byte is INTEGER tag 2.
            this.optionalInteger.present = (data[offset2] & 255) == 2;
            this.optionalResolved = true;
        }
        Asn1Integer asn1Integer = this.optionalInteger;
        return readEndOfContents(data, asn1Integer.present ? asn1Integer.parse(data, offset2) : offset2);
    }
}
