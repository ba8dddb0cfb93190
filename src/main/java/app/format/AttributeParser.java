/*
 * Reads and writes a DER SEQUENCE (tag 48) that holds an optional [0] element, six fields that
 * must appear in order, and up to three optional trailing elements tagged 161, 162 and 163.
 * readContent works through a byte array in steps and returns early whenever a child parser is not
 * yet done, so a later call with more bytes can carry on. The Started flags make sure the presence
 * of each trailing element is decided only once. encodeTo rebuilds the sequence in the same order.
 */
package app.format;

public class AttributeParser extends app.format.TlvReader {
    public app.format.Asn1ExplicitTag tag160Parser;
    public app.format.KeyedRecord tag1Parser;
    public app.format.Asn1Choice tag2Parser;
    public app.format.DerOctetString tag3Parser;
    public app.format.PairBlock tag4Parser;
    public app.format.DerOctetString tag5Parser;
    public app.format.AlgorithmCodec tag6Parser;

    public app.format.FlaggedElement sequenceA;
    public app.format.FlaggedElement sequenceB;
    public app.format.FlaggedElement sequenceC;
    /**
     * Each flag is set once the byte at the current position has been checked for the matching
     * trailing tag; until then, no decision about that element has been made.
     */
    public boolean sequenceAStarted;
    public boolean sequenceBStarted;
    public boolean sequenceCStarted;


    public AttributeParser() {
        tag160Parser = new app.format.Asn1ExplicitTag(160);
        tag1Parser = new app.format.KeyedRecord();
        tag2Parser = new app.format.Asn1Choice();
        tag3Parser = new app.format.DerOctetString();
        tag4Parser = new app.format.PairBlock();
        tag5Parser = new app.format.DerOctetString();
        tag6Parser = new app.format.AlgorithmCodec();
        sequenceA = new app.format.FlaggedElement();
        sequenceB = new app.format.FlaggedElement();
        sequenceC = new app.format.FlaggedElement();
        sequenceAStarted = false;
        sequenceBStarted = false;
        sequenceCStarted = false;
        expectedTag = 48;
        sequenceA.expectedTag = 161;
        sequenceB.expectedTag = 162;
        sequenceC.expectedTag = 163;
        sequenceA.valid = false;
        sequenceB.valid = false;
        sequenceC.valid = false;
        // The optional [0] element wraps an INTEGER.
        tag160Parser.inner = new Asn1Integer();
    }

    @Override
    public void encodeTo(app.format.BerBuffer out) {
        app.format.BerBuffer sequence = new app.format.BerBuffer();

        // The [0] element is skipped when valid is false, which readContent sets when the first
        // byte is not 160.
        if (tag160Parser.valid) {
            tag160Parser.encodeTo(sequence);
        }

        tag1Parser.encodeTo(sequence);
        tag2Parser.encodeTo(sequence);
        tag3Parser.encodeTo(sequence);
        tag4Parser.encodeTo(sequence);
        tag5Parser.encodeTo(sequence);
        tag6Parser.encodeTo(sequence);
        // The outer tag is set before the trailing elements are appended, and the six fixed fields
        // are written whether or not they were read.
        sequence.tagNumber = expectedTag;

        // Only the raw value of each trailing element is kept, and it is written back under its
        // fixed tag, so the output order is always 161, 162, 163.
        if (sequenceA.valid) {
            // re-tag and append the raw element
            sequenceA.expectedTag = 161;
            sequence.writeRaw(sequenceA.value, 161);

        }

        if (sequenceB.valid) {
            sequenceB.expectedTag = 162;
            sequence.writeRaw(sequenceB.value, 162);
        }

        if (sequenceC.valid) {
            sequenceC.expectedTag = 163;
            sequence.writeRaw(sequenceC.value, 163);
        }

        out.writeEncoded(sequence.encode());
    }

    @Override
    public int readContent(byte[] b, int pos) {
        if (pos >= b.length) {
            return pos;
        }

        // 160 is 0xA0, the context tag [0]; once the [0] parser is done, a later byte other than
        // 160 no longer clears its valid flag.
        if ((b[pos] & 0xFF) == 160) {
            pos = tag160Parser.parse(b, pos);
        } else if (!tag160Parser.done) {
            tag160Parser.valid = false;
        }

        pos = tag1Parser.parse(b, pos);

        // Each fixed field gates the next: if it needs more bytes, the position reached so far is
        // returned and the following fields are left untouched.
        if (!tag1Parser.done) {
            return pos;
        }

        pos = tag2Parser.parse(b, pos);

        if (!tag2Parser.done) {
            return pos;
        }

        pos = tag3Parser.parse(b, pos);

        if (!tag3Parser.done) {
            return pos;
        }

        pos = tag4Parser.parse(b, pos);

        if (!tag4Parser.done) {
            return pos;
        }

        pos = tag5Parser.parse(b, pos);

        if (!tag5Parser.done) {
            return pos;
        }

        pos = tag6Parser.parse(b, pos);

        if (!tag6Parser.done) {
            return pos;
        }

        if (!sequenceAStarted) {
            // If the input ends right after the fixed fields, the check is put off and Started
            // stays false, so a later call can still detect the element.
            if (pos >= b.length) {
                return pos;
            } else {
                // Any other byte means the element is absent; it stays invalid, and the byte is
                // left for the next optional element or the end-of-contents step.
                if ((b[pos] & 0xFF) == 161) {
                    sequenceA.valid = true;
                }

                sequenceAStarted = true;
            }
        }

        if (sequenceA.valid) {
            pos = sequenceA.parse(b, pos);
        }

        if (!sequenceBStarted) {
            if (pos >= b.length) {
                return pos;
            } else {
                if ((b[pos] & 0xFF) == 162) {
                    sequenceB.valid = true;
                }

                sequenceBStarted = true;
            }
        }

        if (sequenceB.valid) {
            pos = sequenceB.parse(b, pos);
        }

        if (!sequenceCStarted) {
            if (pos >= b.length) {
                return pos;
            } else {
                if ((b[pos] & 0xFF) == 163) {
                    sequenceC.valid = true;
                }

                sequenceCStarted = true;
            }
        }

        if (sequenceC.valid) {
            pos = sequenceC.parse(b, pos);
        }

        // This is reached only after all three presence checks have been made, and the result of
        // readEndOfContents is the final position.
        pos = readEndOfContents(b, pos);
        return pos;
    }
}
