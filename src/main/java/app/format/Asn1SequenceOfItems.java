/*
 * A SEQUENCE (tag 48) whose elements newElement creates as BlockChainNode readers. encodeTo writes
 * each element in list order into a sub-buffer and then wraps the result with the tag. Any element
 * that is not a BlockChainNode throws CryptoException, and the caller's buffer stays unchanged
 * because writing happens only at the end.
 */
package app.format;

import app.format2.AddressUtils;

public class Asn1SequenceOfItems extends SequenceOf
{
    public Asn1SequenceOfItems() {
        super();
        expectedTag = 48;
    }

    @Override
    public TlvReader newElement() {
        return new BlockChainNode();
    }

    @Override
    public void encodeTo(BerBuffer buffer) {
        BerBuffer subBuffer = new BerBuffer();
        for (int i = 0; i < elements.size(); i++) {
            if (!(elements.get(i) instanceof BlockChainNode)) {
                throw new CryptoException(222,
                                          AddressUtils.decodeString("", 46, 41, 86));
            }
            ((BlockChainNode) elements.get(i)).encodeTo(subBuffer);
        }
        subBuffer.tagNumber = expectedTag;
        buffer.writeEncoded(subBuffer.encode());
    }
}
