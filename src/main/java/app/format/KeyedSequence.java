/*
 * Reads and writes a tag 0x30 sequence of an object identifier followed by an explicit 0xa0
 * element. Parsing accepts only Constants.EXPECTED_OID and reads the tagged content through a
 * FallbackNode. It returns early when a part is not done, so parsing can resume with more data.
 */
package app.format;

public class KeyedSequence extends TlvReader {

    public OidLabel header = new OidLabel();
    public Asn1ExplicitTag body = new Asn1ExplicitTag(0xa0);

    public KeyedSequence() {
        expectedTag = 0x30;
    }

    @Override
    public void encodeTo(BerBuffer berBuffer) {
        BerBuffer inner = new BerBuffer();
        inner.writeOid(header.oidString);
        body.encodeTo(inner);
        inner.tagNumber = expectedTag;
        berBuffer.writeEncoded(inner.encode());
    }

    @Override
    public int readContent(byte[] data, int offset) {
        offset = header.parse(data, offset);
        if (!header.done) return offset;

        if (header.oidString.equals(Constants.EXPECTED_OID)) {
            offset = body.parseWith(data, offset, new FallbackNode());
            if (!body.done) return offset;
        } else
            // any other identifier is rejected
            throw new CryptoException(0xe0,
                    IntTripleFormatter.formatTriple09(0x9f, 0x2c, 0x72) + header.oidString);

        return readEndOfContents(data, offset);
    }
}
