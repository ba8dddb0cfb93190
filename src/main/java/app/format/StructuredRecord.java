/*
 * Reads and writes a certificate as three child TLV readers. readContent parses tbs,
 * signatureAlgorithm and signature in that order. It returns the offset reached by the first child
 * that is not yet done, so a later child is never read before an earlier one finishes.
 */
package app.format;

/**
 * An X.509 certificate: SEQUENCE { tbsCertificate, signatureAlgorithm, signatureValue BIT STRING }.
 */
public class StructuredRecord extends TlvReader {
    public AttributeParser tbs = new AttributeParser();
    public Asn1Choice signatureAlgorithm = new Asn1Choice();
    public BytesRecord signature = new BytesRecord();

    public StructuredRecord() {
        expectedTag = 0x30;
    }

    @Override
    public void encodeTo(BerBuffer buffer) {
        // The children are encoded into a scratch buffer in the same order readContent reads them,
        // and that buffer is then written as one SEQUENCE.
        BerBuffer inner = new BerBuffer();
        tbs.encodeTo(inner);
        signatureAlgorithm.encodeTo(inner);
        signature.encodeTo(inner);
        inner.tagNumber = expectedTag;
        buffer.writeEncoded(inner.encode());
    }

    @Override
    public int readContent(byte[] data, int offset) {
        offset = tbs.parse(data, offset);
        if (!tbs.done) return offset;
        offset = signatureAlgorithm.parse(data, offset);
        if (!signatureAlgorithm.done) return offset;
        offset = signature.parse(data, offset);
        if (!signature.done) return offset;
        return readEndOfContents(data, offset);
    }
}
