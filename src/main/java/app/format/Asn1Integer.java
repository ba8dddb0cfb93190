/*
 * Decodes an INTEGER (tag 2) of at most four content bytes into value3 as a sign-extended
 * two's-complement int, and writes it back through writeLengthPrefixed.
 */
package app.format;

public class Asn1Integer extends TlvReader
{
    public int value3;

    public Asn1Integer() {
        super();
        expectedTag = 2;
    }

    @Override
    public void onComplete() {
        if (length > Integer.BYTES) {
            throw new CryptoException(446,
                                      IntFormatter.stringifyIntTriple(147, 15, Integer.BYTES));
        }

        // Negative values have the top bit of the first byte set
        value3 = (value[0] & 128) != 0 ? -1 : 0;
        // Example: bytes FF 7F start from -1, stay -1 after FF, then give -129 after 7F.
        for (int i = 0; i < length; i++) {
            value3 = value3 << 8 | (value[i] & 255);
        }

    }

    @Override
    public void encodeTo(BerBuffer buffer) {
        buffer.writeLengthPrefixed(value3, expectedTag);
    }
}
