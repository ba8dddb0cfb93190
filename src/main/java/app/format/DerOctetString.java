package app.format;

/**
 * Keeps the raw encoded bytes of a nested ASN.1 node.
 */
public class DerOctetString extends TlvReader {

    /** Raw bytes read so far */
    public byte[] content = null;
    /** For reading from an encoded ASN.1 structure */
    public SequenceNode reader = new SequenceNode();

    @Override
    public int parse(byte[] buffer, int ofs) {

        // Once the nested node has finished, further input is left unconsumed.
        if (done) {
            return ofs;
        }

        int p1 = reader.parse(buffer, ofs);

        if (content == null) {
            // Each parse appends the bytes consumed, so content gathers the raw encoding across
            // split input.
            content = ByteUtil.copyRange(buffer, ofs, p1 - ofs);
        } else {
            byte[] temp = new byte[content.length + (p1 - ofs)];
            System.arraycopy(content, 0, temp, 0, content.length);
            System.arraycopy(buffer, ofs, temp, content.length, p1 - ofs);
            content = temp;
        }

        done |= reader.done;
        return p1;
    }

    @Override
    public void encodeTo(BerBuffer out) {
        // Bytes that were read are written back as they are; only a node with no bytes read is
        // re-encoded.
        if (content != null) {
            out.writeBytes(content);
        } else {
            reader.encodeTo(out);
        }
    }
}
