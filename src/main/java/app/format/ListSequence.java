/*
 * Tag 0x31 collection whose elements parse as EncodedSequence; encoding writes each element in
 * list order into one wrapper.
 */
package app.format;

public class ListSequence extends SequenceOf {

    public ListSequence() {
        expectedTag = 0x31;
    }

    @Override
    public void encodeTo(BerBuffer berBuffer) {
        BerBuffer inner = new BerBuffer();
        for (int i = 0; i < elements.size(); ++i) {
            // Any element that is not an EncodedSequence stops encoding with CryptoException code
            // 0xde.
            if (elements.get(i) instanceof EncodedSequence)
                ((EncodedSequence) elements.get(i)).encodeTo(inner);
            else
                throw new CryptoException(0xde,
                        IntTripleFormatter.formatTriple06(0x2b4, 0x25, 0x1f));
        }
        inner.tagNumber = expectedTag;
        berBuffer.writeEncoded(inner.encode());
    }

    @Override
    public TlvReader newElement() {
        return new EncodedSequence();
    }
}
