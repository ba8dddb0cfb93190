/*
 * Encodes and parses a DER SEQUENCE (tag 48) whose elements are ResourceRecords: encodeTo writes
 * each element into a temporary buffer and emits it under the sequence tag, rejecting any other
 * element type, and newElement supplies a fresh ResourceRecord for each element read.
 */
package app.format;

/**
 * ASN.1 DER sequence whose elements are ResourceRecords.
 */
public class DerSequence extends SequenceOf {

    public DerSequence() {
        // universal SEQUENCE tag (0x30)
        this.expectedTag = 48;
    }

    @Override
    public void encodeTo(BerBuffer out) {

        BerBuffer b = new BerBuffer();

        for (int i = 0; i < elements.size(); i++) {

            if (!(elements.get(i) instanceof ResourceRecord))
                throw new CryptoException(222, EncodedStrings.decode(765, 36, 31)
                );

            ((ResourceRecord) elements.get(i)).encodeTo(b);
        }

        b.tagNumber = expectedTag;

        out.writeEncoded(b.encode());
    }

    @Override
    public TlvReader newElement() {
        return new ResourceRecord();
    }
}
