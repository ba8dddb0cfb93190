/*
 * Encodes a sequence-of whose elements are AsnSequenceParser nodes, writing the whole group under
 * tag 49.
 */
package app.format;

public class SequenceNode3
extends SequenceOf
{

    // Constructor
    public SequenceNode3 ()
    {
        super();
        expectedTag = 49;
    }

    @Override
    public void encodeTo(BerBuffer destBuf) {
        BerBuffer encBuf = new BerBuffer();
        // Elements are encoded into a scratch buffer first, so an element that is not a TlvReader
        // throws code 222 before anything reaches destBuf.
        for (int i=0; i<elements.size(); i++) {
            if (elements.get(i) instanceof TlvReader)
                ( (AsnSequenceParser) elements.get(i)).encodeTo(encBuf);
            else
                throw new CryptoException(222,AbstractNode3.formatTriple06(551, 61, 14));
        }
        encBuf.tagNumber = expectedTag;
        destBuf.writeEncoded(encBuf.encode());
    }

    @Override
    public TlvReader newElement() {
        return new AsnSequenceParser();
    }

}
