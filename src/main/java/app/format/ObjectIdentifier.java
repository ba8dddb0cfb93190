/*
 * Holds an object identifier as dotted text and converts it to and from its encoded form. Encoding
 * goes through BerBuffer.writeOid, and onComplete decodes the parsed content bytes into oidString.
 */
package app.format;

public class ObjectIdentifier extends TlvReader {

    public String oidString;

    public ObjectIdentifier() {
        expectedTag = 0x06;
    }

    @Override
    public void encodeTo(BerBuffer berBuffer) {
        berBuffer.writeOid(oidString);
    }

    @Override
    public void onComplete() {
        // Slot 0 stays free for the first arc, which is split out later. More than 254 encoded
        // values, a value that would overflow 32 bits, or empty content throws CryptoException
        // 446.
        int[] arcs = new int[0xff];
        int count = 1;
        int totalBytes = length;
        int pos = 0;

        if (totalBytes == 0) {
            throw new CryptoException(446,
                    IntFormatter.stringifyIntTriple(0xa2, 0xf, 0x2b));
        }

        while (totalBytes > 0) {
            int val = 0;
            int b;
            do {
                b = value[pos++] & 0xff;
                if ((val & 0xfe000000) != 0) {
                    throw new CryptoException(446,
                            IntFormatter.stringifyIntTriple(0xb1, 0x28, 0x50));
                }
                val = (val << 7) + (b & ~0x80);
                --totalBytes;
            } while ((b & 0x80) != 0);

            if (count == 0xff) {
                throw new CryptoException(446,
                        IntFormatter.stringifyIntTriple(0xd9, 0x20, 0x48)
                                + "255"
                                + IntFormatter.stringifyIntTriple(0xf9, 0x13, 0x40));
            }
            arcs[count++] = val;
        }

        int[] trimmed = new int[count];
        System.arraycopy(arcs, 0, trimmed, 0, count);
        arcs = trimmed;
        // the first encoded value holds the first two arcs
        arcs[0] = arcs[1] / 40;
        // Example: content 2A 86 48 decodes to 42 and 840, and 42 splits into 1 and 2, giving
        // 1.2.840.
        arcs[1] = arcs[1] % 40;

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < count; ++i) {
            // Masking prints each arc as an unsigned 32-bit value.
            sb.append(arcs[i] & 4294967295L);
            if (i < count - 1) sb.append('.');
        }
        oidString = sb.toString();
    }
}
