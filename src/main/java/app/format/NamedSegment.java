/*
 * Only encodes: writes a sequence that holds an inner sequence of two object identifiers, the
 * fixed segment identifier and then name, followed by payload as a bit string.
 */
package app.format;

public class NamedSegment extends TlvReader {
    public String name;
    public byte[] payload;

    @Override
    public void encodeTo(BerBuffer out) {
        BerBuffer tmp = new BerBuffer();
        tmp.setSequenceTag();
        tmp.writeObjectId(Constants.SEGMENT_OID);
        tmp.writeObjectId(this.name);
        BerBuffer asn = new BerBuffer();
        asn.setSequenceTag();
        asn.writeEncoded(tmp.encode());
        asn.writeBitString(this.payload, 3);
        out.writeEncoded(asn.encode());
    }

    public NamedSegment() {
        this.expectedTag = 48;
    }
}
