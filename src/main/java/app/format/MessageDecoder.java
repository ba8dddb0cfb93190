package app.format;

/**
 * A safe bag: SEQUENCE { bagId OID, bagValue [0] EXPLICIT, bagAttributes SET OF attribute OPTIONAL }.
 * The bag value type is chosen by bagId.
 */
public class MessageDecoder extends TlvReader {
    public OidLabel header = new OidLabel();
    public Asn1ExplicitTag body = new Asn1ExplicitTag(0xa0);
    public ChildrenSequence trailer = new ChildrenSequence();

    public MessageDecoder() {
        expectedTag = 0x30;
        trailer.valid = false;
    }

    @Override
    public void encodeTo(BerBuffer buffer) {
        BerBuffer inner = new BerBuffer();
        inner.writeOid(header.oidString);
        body.encodeTo(inner);
        if (trailer.valid) trailer.encodeTo(inner);
        inner.tagNumber = expectedTag;
        buffer.writeEncoded(inner.encode());
    }

    @Override
    public int readContent(byte[] data, int offset) {
        int end = offset + length;
        offset = header.parse(data, offset);
        if (!header.done) return offset;
        if (!body.done) {
            TlvReader bag;
            if (header.oidString.equals(KeyConstants.KEY_BAG_OID)) {
                bag = new ConfigDefaults();
            } else if (header.oidString.equals(KeyConstants.SHROUDED_KEY_BAG_OID)) {
                bag = new CompositeBlock();
            } else if (header.oidString.equals(KeyConstants.CERT_BAG_OID)) {
                bag = new KeyedSequence();
            } else {
                bag = new FlaggedElement();
            }
            offset = body.parseWith(data, offset, body.inner == null ? bag : body.inner);
            if (!body.done) return offset;
        }
        // The attributes are present when the bag does not end here.
        if (!trailer.valid && !trailer.done) {
            if (indefinite ? (offset + 1 < data.length && (data[offset] & 0xff) == 0x31) : offset < end) {
                trailer.valid = true;
            } else if (indefinite && offset + 1 >= data.length) {
                return offset;
            }
        }
        if (trailer.valid) {
            offset = trailer.parse(data, offset);
            if (!trailer.done) return offset;
        }
        return readEndOfContents(data, offset);
    }
}
