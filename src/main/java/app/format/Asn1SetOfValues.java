/*
 * A SET (tag 49) whose elements newElement creates as Asn1SetItem readers. encodeTo writes them in
 * the order the list holds them into a sub-buffer and then wraps that with the tag. Any other
 * element type throws CryptoException before the caller's buffer is touched.
 */
package app.format;

public class Asn1SetOfValues extends SequenceOf
{
    public Asn1SetOfValues() {
        super();
        expectedTag = 49;
    }

    @Override
    public TlvReader newElement() {
        return new Asn1SetItem();
    }

    @Override
    public void encodeTo(BerBuffer buffer) {
        BerBuffer subBuffer = new BerBuffer();
        for (int i = 0; i < elements.size(); i++) {
            if (!(elements.get(i) instanceof Asn1SetItem)) {
                throw new CryptoException(222, IntTripleFormatter.encodingError(92, 37, 127));
            }
            ((Asn1SetItem) elements.get(i)).encodeTo(subBuffer);
        }
        subBuffer.tagNumber = expectedTag;
        buffer.writeEncoded(subBuffer.encode());
    }
}
