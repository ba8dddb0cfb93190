/*
 * Reads and writes a tag 0x30 sequence of two integers, head then tail. readContent returns early
 * while either integer is incomplete, so a later call resumes where it stopped.
 */
package app.format;

public class SeqPair extends TlvReader {
    public IntegerValue head = new IntegerValue();
    public IntegerValue tail = new IntegerValue();

    public SeqPair() {
        expectedTag = 0x30;
    }

    @Override
    public void encodeTo(BerBuffer berBuffer) {
        BerBuffer inner = new BerBuffer();
        head.encodeTo(inner);
        tail.encodeTo(inner);
        inner.tagNumber = expectedTag;
        berBuffer.writeEncoded(inner.encode());
    }

    @Override
    public int readContent(byte[] data, int offset) {
        offset = head.parse(data, offset);
        if (!head.done) return offset;
        offset = tail.parse(data, offset);
        if (!tail.done) return offset;
        return readEndOfContents(data, offset);
    }
}
