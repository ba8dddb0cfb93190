/*
 * Serializes the key bundle as nested DER sequences: a type section holding two object
 * identifiers, and a key part with the bundle's source bytes. A [1]-tagged bit string from
 * process(false) is added only when both key parts are present. Everything is wrapped in one outer
 * sequence written to the caller's buffer.
 */
package app.format;

public class DerEncoder extends TlvReader {
    public KeyBundle2 keys;

    public DerEncoder() {
        // 48 is the DER SEQUENCE tag.
        this.expectedTag = 48;
    }

    @Override
    public void encodeTo(BerBuffer output) {
        BerBuffer typeSection = new BerBuffer();
        typeSection.setSequenceTag();
        typeSection.writeObjectId(Constants.version);
        typeSection.writeObjectId(this.keys.getTypeName());
        BerBuffer keyPart = new BerBuffer();
        keyPart.setSequenceTag();
        keyPart.writeLengthByte(1);
        keyPart.writeRaw(this.keys.sourceBytes, 4);
        // If either part is null or empty, the tagged section is left out entirely and process is
        // never called.
        if (this.keys.firstPart != null && this.keys.secondPart != null && this.keys.firstPart.length > 0 && this.keys.secondPart.length > 0) {
            byte[] processed = this.keys.process(false);
            BerBuffer taggedSection = new BerBuffer();
            // 161 is the context-specific constructed tag [1].
            taggedSection.beginConstructed(161);
            taggedSection.writeBitString(processed, 3);
            taggedSection.endSequenceCall();
            keyPart.writeChild(taggedSection);
        }
        BerBuffer fullPayload = new BerBuffer();
        fullPayload.setSequenceTag();
        fullPayload.writeLengthByte(0);
        fullPayload.writeEncoded(typeSection.encode());
        fullPayload.writeRaw(keyPart.getEncoded(), 4);
        output.writeEncoded(fullPayload.encode());
    }
}
