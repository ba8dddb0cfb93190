/*
 * A SEQUENCE (tag 48) whose elements newElement creates as LayeredCodec readers. encodeTo writes
 * each element in list order into a sub-buffer and then wraps it with the tag. An element of any
 * other type throws CryptoException before anything reaches the caller's buffer.
 */
package app.format;

public class Asn1SequenceOfEntries extends SequenceOf
{
    public Asn1SequenceOfEntries() {
        super();
        expectedTag = 48;
    }

    @Override
    public TlvReader newElement() {
        return new LayeredCodec();
    }

    @Override
    public void encodeTo(BerBuffer buffer) {
        BerBuffer subBuffer = new BerBuffer();
        for (int i = 0; i < elements.size(); i++) {
            if (!(elements.get(i) instanceof LayeredCodec)) {
                throw new CryptoException(222, IntTripleFormatter.encodingError(729, 36, 31));
            }
            ((LayeredCodec) elements.get(i)).encodeTo(subBuffer);
        }
        subBuffer.tagNumber = expectedTag;
        buffer.writeEncoded(subBuffer.encode());
    }
}
