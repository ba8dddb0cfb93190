/*
 * Wraps one inner element inside an outer element whose tag the caller chooses. parse reads the
 * outer header through the superclass, then an inner TlvReader created on first use, then the
 * end-of-contents. parseWith does the same with a reader the caller supplies.
 */
package app.format;

public class Asn1ExplicitTag extends TlvReader
{
    public TlvReader inner = null;

    public Asn1ExplicitTag(int expectedTag) {
        super();
        this.expectedTag = expectedTag;
    }

    @Override
    public int parse(byte[] data, int pos) {
        if (done) {
            return pos;
        }

        pos = super.parse(data, pos);
        if (inner == null) {
            inner = new TlvReader();
        }
        pos = inner.parse(data, pos);
        if (!inner.done) {
            return pos;
        }
        return readEndOfContents(data, pos);
    }

    @Override
    public int readContent(byte[] data, int pos) {
        return pos;
    }

    @Override
    public void encodeTo(BerBuffer buffer) {
        BerBuffer subBuffer = new BerBuffer();
        // inner is set only by parse or parseWith, so encoding before either has run throws
        // NullPointerException.
        inner.encodeTo(subBuffer);
        subBuffer.tagNumber = expectedTag;
        buffer.writeEncoded(subBuffer.encode());
    }

    public int parseWith(byte[] data, int pos, TlvReader inner) {
        pos = super.parse(data, pos);
        if (this.inner == null) {
            // Only the first reader passed in is kept, so a resumed call keeps filling the same
            // inner element.
            this.inner = inner;
        }
        pos = this.inner.parse(data, pos);
        if (!this.inner.done) {
            return pos;
        }
        return readEndOfContents(data, pos);
    }
}
