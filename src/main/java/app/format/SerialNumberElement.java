/*
 * Parses a SET (tag 0x31) by reading each element as a new Asn1Choice. It encodes the SET again by
 * nesting every element's encoding in one SET.
 */
package app.format;

/**
 * SET OF AlgorithmIdentifier (the digest algorithms of signed data).
 */
public class SerialNumberElement extends SequenceOf {
    public SerialNumberElement() {
        expectedTag = 0x31;
    }

    @Override
    public TlvReader newElement() {
        return new Asn1Choice();
    }

    @Override
    public void encodeTo(BerBuffer buffer) {
        BerBuffer inner = new BerBuffer();
        // Elements are written in list order.
        for (int i = 0; i < elements.size(); i++) {
            get(i).encodeTo(inner);
        }
        inner.tagNumber = expectedTag;
        buffer.writeEncoded(inner.encode());
    }
}
