/*
 * Reads and writes a tag-48 element holding a TripleStageCodec, a DefaultQuery and a byte field,
 * in that order. Each read step returns the position it reached, and readContent returns early
 * while the current child is not done.
 */
package app.format;

public class HybridCodec extends TlvReader {
    public TripleStageCodec headerStage = new TripleStageCodec();
    public DefaultQuery bodyStage = new DefaultQuery();
    public BytesRecord trailerStage = new BytesRecord();

    @Override
    public void encodeTo(BerBuffer out) {
        BerBuffer inner = new BerBuffer();
        this.headerStage.encodeTo(inner);
        this.bodyStage.encodeTo(inner);
        // The byte field is written straight from its raw value and tag, not through its own
        // encodeTo.
        inner.writeCheckedBytes(this.trailerStage.value, this.trailerStage.expectedTag);
        inner.tagNumber = this.expectedTag;
        out.writeEncoded(inner.encode());
    }

    public HybridCodec() {
        this.expectedTag = 48;
    }

    @Override
    public int readContent(byte[] data, int offset) {
        int pos = this.headerStage.parse(data, offset);
        if (!this.headerStage.done) return pos;
        pos = this.bodyStage.parse(data, pos);
        if (!this.bodyStage.done) return pos;
        pos = this.trailerStage.parse(data, pos);
        if (!this.trailerStage.done) return pos;
        return readEndOfContents(data, pos);
    }
}
