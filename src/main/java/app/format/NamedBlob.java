/*
 * Encodes the algorithm OID and the key bits into a fresh BerBuffer, then appends that finished
 * encoding to the caller's buffer, so the nested sequences are closed before anything reaches it.
 */
package app.format;

/**
 * A public key with its algorithm OID: SEQUENCE { SEQUENCE { OID name }, BIT STRING data }.
 */
public class NamedBlob extends TlvReader {
    public String name = "";
    public byte[] data = Environment2.EMPTY_BYTES;

    public NamedBlob() {
        expectedTag = 0x30;
    }

    @Override
    public void encodeTo(BerBuffer buf) {
        BerBuffer box = new BerBuffer();
        box.beginSequence();
        box.beginSequence();
        box.writeObjectId(name);
        box.endSequence();
        box.writeBitString(data, 3);
        box.endSequence();
        buf.writeEncoded(box.encode());
    }
}
