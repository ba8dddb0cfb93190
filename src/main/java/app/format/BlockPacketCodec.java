/*
 * Reads and writes a tag-48 element holding an object identifier, then a tag-160 element whose
 * content type is picked by that identifier. Each child parse returns the position it reached and
 * sets a done flag, and readContent returns that position early while a child is not done.
 */
package app.format;

public class BlockPacketCodec extends TlvReader {
    public ObjectIdentifier header = new ObjectIdentifier();
    public Asn1ExplicitTag payloadStage = new Asn1ExplicitTag(160);

    @Override
    public void encodeTo(BerBuffer out) {
        BerBuffer tmp = new BerBuffer();
        this.header.encodeTo(tmp);
        this.payloadStage.encodeTo(tmp);
        // The children go into a temporary buffer first, which then gets the outer tag and is
        // encoded as one element into out.
        tmp.tagNumber = this.expectedTag;
        out.writeEncoded(tmp.encode());
    }

    public BlockPacketCodec() {
        this.expectedTag = 48;
    }

    @Override
    public int readContent(byte[] data, int offset) {
        int pos = this.header.parse(data, offset);
        if (!this.header.done) return pos;
        // Only the two known identifiers pick a content node; any other identifier raises
        // CryptoException 224 with the identifier appended to the message.
        if (this.header.oidString.equals(Constants.FIXED12_OID)) {
            pos = this.payloadStage.parseWith(data, pos, new Fixed12Node());
            if (!this.payloadStage.done) return pos;
        } else if (this.header.oidString.equals(Constants.INT32_OID)) {
            pos = this.payloadStage.parseWith(data, pos, new Int32Node());
            if (!this.payloadStage.done) return pos;
        } else {
            throw new CryptoException(224, IntTripleFormatter.formatTriple06(860, 44, 102) + this.header.oidString);
        }
        return readEndOfContents(data, pos);
    }
}
