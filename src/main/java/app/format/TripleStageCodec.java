/*
 * Reads and writes a tag-48 element of three children, a CipherVariant, a StructuredRecord and a
 * FlaggedElement, read in that order, with readContent returning early while one of them is not
 * done.
 */
package app.format;

public class TripleStageCodec extends TlvReader {
    public CipherVariant headerStage = new CipherVariant();
    public StructuredRecord bodyStage = new StructuredRecord();
    public FlaggedElement trailerStage = new FlaggedElement();

    @Override
    public void encodeTo(BerBuffer out) {
        BerBuffer tmp = new BerBuffer();
        // The first and last children are written directly from their fields and tags: value3 with
        // a length prefix and the trailer's value raw.
        tmp.writeLengthPrefixed(this.headerStage.value3, this.headerStage.expectedTag);
        this.bodyStage.encodeTo(tmp);
        tmp.writeRaw(this.trailerStage.value, this.trailerStage.expectedTag);
        tmp.tagNumber = this.expectedTag;
        out.writeEncoded(tmp.encode());
    }

    public TripleStageCodec() {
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
