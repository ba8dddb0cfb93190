/*
 * Encodes and decodes a DigestInfo SEQUENCE. Encoding writes the algorithm and the digest into a
 * scratch buffer and then wraps that buffer under the sequence tag. Decoding parses the two
 * children in order and stops as soon as one of them is incomplete.
 */
package app.format;

/**
 * DigestInfo (RFC 8017 A.2.4, the mac of PKCS#12 MacData): SEQUENCE { AlgorithmIdentifier,
 * OCTET STRING digest }.
 */
public class ChainedEncoder extends TlvReader {
    public Asn1Choice algorithm = new Asn1Choice();
    public Int32Node digest = new Int32Node();

    public ChainedEncoder() {
        // 48 is 0x30, the universal constructed SEQUENCE tag, which both encodeTo and the reader
        // use.
        this.expectedTag = 48;
    }

    @Override
    public void encodeTo(BerBuffer out) {
        BerBuffer buffer = new BerBuffer();
        this.algorithm.encodeTo(buffer);
        this.digest.encodeTo(buffer);
        buffer.tagNumber = this.expectedTag;
        out.writeEncoded(buffer.encode());
    }

    @Override
    public int readContent(byte[] data, int offset) {
        int offset2 = this.algorithm.parse(data, offset);
        // When the algorithm is not finished, the digest is never read, and the offset reached so
        // far is returned instead.
        if (!this.algorithm.done) {
            return offset2;
        }
        int offset3 = this.digest.parse(data, offset2);
        return this.digest.done ? readEndOfContents(data, offset3) : offset3;
    }
}
