/*
 * Base reader for collections of repeated elements: subclasses supply newElement, and readContent
 * keeps creating and parsing elements until the collection's length is used up or an
 * end-of-contents marker appears. Parsing may stop partway through an element and continue on a
 * later call with more data.
 */
package app.format;

import java.util.Vector;

public abstract class SequenceOf extends TlvReader {
    public Vector elements = new Vector();
    public int consumed = 0;

    public SequenceOf() {
        expectedTag = 0x31;
    }

    @Override
    public int readContent(byte[] data, int offset) {
        while (!done) {
            TlvReader current;
            // An unfinished last element is resumed instead of starting a new one.
            if (elements.size() > 0 && !get(elements.size() - 1).done) {
                current = get(elements.size() - 1);
            } else {
                current = newElement();
                elements.add(current);
            }
            current.checkTag = false;
            offset = current.parse(data, offset);
            if (!current.done) return offset;
            current.adoptTag();
            // consumed adds each element's lengthBytes and length, and a definite-length
            // collection ends once consumed reaches length.
            consumed += current.lengthBytes + current.length;

            if (indefinite) {
                // end-of-contents marker: a zero tag followed by a zero length
                if (data.length > offset + 1
                        && (data[offset] & 0xff) == 0
                        && readUnsigned(data, offset + 1) == 0) {
                    done = true;
                    offset += 2;
                }
            } else if (consumed >= length) {
                done = true;
            }
        }
        return offset;
    }

    public abstract TlvReader newElement();

    public TlvReader get(int i) {
        return (TlvReader) elements.get(i);
    }

    public int size() {
        return elements.size();
    }
}
