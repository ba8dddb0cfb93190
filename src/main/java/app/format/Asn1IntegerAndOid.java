/*
 * Parses a SEQUENCE (tag 48) that holds an Asn1Integer followed by an Int32Node, and encodes the
 * two back in the same order. readContent returns early while either child is unfinished, so a
 * later call with more data resumes where parsing stopped.
 */
package app.format;

public class Asn1IntegerAndOid extends TlvReader
{
    public Asn1Integer intValue = new Asn1Integer();
    public Int32Node oidValue = new Int32Node();

    public Asn1IntegerAndOid() {
        super();
        expectedTag = 48;
    }

    @Override
    public int readContent(byte[] data, int pos) {
        pos = intValue.parse(data, pos);
        if (!intValue.done) {
            return pos;
        }
        pos = oidValue.parse(data, pos);
        if (!oidValue.done) {
            return pos;
        }
        return readEndOfContents(data, pos);
    }

    @Override
    public void encodeTo(BerBuffer buffer) {
        BerBuffer subBuffer = new BerBuffer();
        intValue.encodeTo(subBuffer);
        oidValue.encodeTo(subBuffer);
        subBuffer.tagNumber = expectedTag;
        buffer.writeEncoded(subBuffer.encode());
    }
}
