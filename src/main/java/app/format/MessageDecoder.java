/*
 * Parses a bag incrementally: each call resumes past the children already marked done and returns
 * the offset reached, so input can be fed again when more arrives. The bagId OID chooses which
 * TlvReader subclass decodes the explicit [0] value, and whether the optional attribute set is
 * present is decided once, then it is parsed. encodeTo writes the same three parts back under the
 * SEQUENCE tag.
 */
package app.format;

/**
 * A safe bag: SEQUENCE { bagId OID, bagValue [0] EXPLICIT, bagAttributes SET OF attribute OPTIONAL }.
 * The bag value type is chosen by bagId.
 */
public class MessageDecoder extends TlvReader {
    public OidLabel header = new OidLabel();
    public Asn1ExplicitTag body = new Asn1ExplicitTag(0xa0);
    public ChildrenSequence trailer = new ChildrenSequence();
    /**
     * Keeps the attribute-set decision across resumed calls.
     */
    public boolean trailerChecked = false;
    /**
     * Absolute end of this SEQUENCE's content, fixed on the first call from the header length; -1
     * means not yet known.
     */
    public int contentEnd = -1;

    public MessageDecoder() {
        expectedTag = 0x30;
        // An object not filled by parsing encodes without attributes.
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
        if (contentEnd < 0) contentEnd = offset + length;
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
                // Any other bag type goes to FlaggedElement.
                bag = new FlaggedElement();
            }
            // A new bag object is built on every pass but used only while body.inner is null, so
            // resumed calls continue the first one.
            offset = body.parseWith(data, offset, body.inner == null ? bag : body.inner);
            if (!body.done) return offset;
        }
        // The optional attributes are a SET; its tag is looked at once.
        if (!trailerChecked) {
            if (indefinite) {
                // Waits until two bytes are available before peeking at the tag.
                if (offset + 1 >= data.length) return offset;
                // With indefinite length, a SET tag (0x31) here means attributes; anything else is
                // left to readEndOfContents.
                trailer.valid = (data[offset] & 0xff) == 0x31;
            } else {
                // With definite length, any bytes left before contentEnd are taken as the
                // attribute set.
                trailer.valid = offset < contentEnd;
            }
            trailerChecked = true;
        }
        if (trailer.valid) {
            offset = trailer.parse(data, offset);
            if (!trailer.done) return offset;
        }
        return readEndOfContents(data, offset);
    }
}
