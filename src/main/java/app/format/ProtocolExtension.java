/*
 * Reads and writes an attribute as two child readers. readContent parses the OID label and then
 * the value set, and it stops at the first child that is not yet done. encodeTo rebuilds the OID
 * from header.oidString, appends the body, and wraps both in one SEQUENCE.
 */
package app.format;

/**
 * An attribute: SEQUENCE { type OID, values SET OF any }.
 */
public class ProtocolExtension extends TlvReader {
    public OidLabel header = new OidLabel();
    public SequenceNode2 body = new SequenceNode2();

    public ProtocolExtension() {
        expectedTag = 0x30;
    }

    @Override
    public void encodeTo(BerBuffer buffer) {
        // The children are encoded into a scratch buffer in the same order readContent reads them,
        // so the two methods stay symmetric.
        BerBuffer inner = new BerBuffer();
        inner.writeOid(header.oidString);
        body.encodeTo(inner);
        inner.tagNumber = expectedTag;
        buffer.writeEncoded(inner.encode());
    }

    @Override
    public int readContent(byte[] data, int offset) {
        offset = header.parse(data, offset);
        if (!header.done) return offset;
        offset = body.parse(data, offset);
        if (!body.done) return offset;
        return readEndOfContents(data, offset);
    }
}
