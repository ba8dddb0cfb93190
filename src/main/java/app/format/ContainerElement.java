/*
 * Element list read and written under tag 49 (0x31, the BER constructed SET tag) whose members are
 * ProtocolExtension instances. Parsing keeps a raw copy of the content, and encoding wraps the
 * members' encodings in one tag.
 */
package app.format;

public class ContainerElement extends SequenceOf {
    public ContainerElement() {
        this.expectedTag = 49;
    }

    @Override // app.format.SequenceOf
    public void encodeTo(BerBuffer out) {
        // Members encode into a scratch buffer first, so the outer length is known before anything
        // is written to out.
        BerBuffer buffer = new BerBuffer();
        for (int i = 0; i < this.elements.size(); i++) {
            if (!(this.elements.get(i) instanceof ProtocolExtension)) {
                throw new CryptoException(222, IntTripleFormatter.formatTriple06(46, 46, 35));
            }
            ((ProtocolExtension) this.elements.get(i)).encodeTo(buffer);
        }
        buffer.tagNumber = this.expectedTag;
        out.writeEncoded(buffer.encode());
    }

    @Override // app.format.SequenceOf
    public int readContent(byte[] in, int offset) {
        this.value = ByteUtil.copyRange(in, offset, this.length);
        return super.readContent(in, offset);
    }

    @Override // app.format.SequenceOf
    public TlvReader newElement() {
        return new ProtocolExtension();
    }
}
