/*
 * Parses and re-encodes a SEQUENCE (tag 48) that starts with an object identifier and may be
 * followed by one value whose reader is picked by matching the identifier's string against
 * Constants. Parsing can be resumed: readContent returns the current position while the identifier
 * or the value is unfinished, and a later call with more data carries on from there. The checked
 * flag makes the test for an absent value run only once per object.
 */
package app.format;

public class Asn1Choice extends TlvReader
{
    public ObjectIdentifier tag = new ObjectIdentifier();
    /**
     * Fallback reader, kept when the identifier matches none of the known types; the constructor
     * turns its checkTag off and marks it valid.
     */
    public TlvReader content = new TlvReader();

    public boolean checked = false;

    public Asn1Choice() {
        super();
        expectedTag = 48;
        content.checkTag = false;
        content.valid = true;
    }

    @Override
    public int readContent(byte[] data, int pos) {
        pos = tag.parse(data, pos);
        if (!tag.done) {
            return pos;
        }

        // With indefinite length, two bytes past pos must be present before the end-of-contents
        // test below can read them.
        if (indefinite) {
            if (pos + 1 >= data.length) {
                return pos;
            }
        }

        if (!checked) {
            // Example: with length 11, an identifier of 2 length bytes plus 9 content bytes gives
            // 11 >= 11, so no value follows and content is marked invalid.
            int endContentPos = tag.lengthBytes + tag.length;

            if (indefinite) {
                if ((data[pos] & 255) == 0 && readUnsigned(data, pos + 1) == 0) {
                    content.valid = false;
                }
            }
            else {
                if (endContentPos >= length) {
                    content.valid = false;
                }
            }

            checked = true;
        }

        if (content.valid) {
            if (content.headerRead) {
                // a content already begun goes on from where the last call stopped
            }
            else if (tag.oidString.equals(Constants.extendedSequenceType)) {
                content = new ExtendedSequence();
            }
            else if (tag.oidString.equals(Constants.objectIdentifierType)) {
                content = new ObjectIdentifier();
            }
            else if (tag.oidString.equals(Constants.sessionStateType)) {
                content = new ExtendedSequence();
            }
            else if (tag.oidString.equals(Constants.int32Type)) {
                content = new Int32Node();
            }
            else if (tag.oidString.equals(Constants.integerAndOidType)) {
                content = new Asn1IntegerAndOid();
            }

            pos = content.parse(data, pos);
            if (!content.done) {
                return pos;
            }
            content.adoptTag();
        }
        return readEndOfContents(data, pos);
    }

    @Override
    public void encodeTo(BerBuffer buffer) {
        BerBuffer subBuffer = new BerBuffer();
        tag.encodeTo(subBuffer);
        if (content.valid) {
            content.encodeTo(subBuffer);
        }
        subBuffer.tagNumber = expectedTag;
        buffer.writeEncoded(subBuffer.encode());
    }
}
