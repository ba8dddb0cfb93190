/*
 * Encodes and parses a structure with tag 0x30 holding three integer values in a fixed order.
 */
package app.format;

public class CascadeCodec extends TlvReader {

    public IntegerValue firstValue = new IntegerValue();
    public IntegerValue secondValue = new IntegerValue();
    public IntegerValue thirdValue = new IntegerValue();

    public CascadeCodec() {
        this.expectedTag = 0x30;
    }

    @Override
    public void encodeTo(BerBuffer outputBuffer) {
        // The values are written to a separate buffer so that they are wrapped together under
        // expectedTag in the outer output.
        BerBuffer buffer = new BerBuffer();

        // The three values are encoded in order into a nested buffer
        this.firstValue.encodeTo(buffer);
        this.secondValue.encodeTo(buffer);
        this.thirdValue.encodeTo(buffer);

        buffer.tagNumber = this.expectedTag;
        outputBuffer.writeEncoded(buffer.encode());
    }

    @Override
    public int readContent(byte[] data, int offset) {
        // Each value must be fully read before the next one is parsed
        offset = this.firstValue.parse(data, offset);
        // Stopping here leaves the later values unparsed and returns the offset reached so far.
        if (!this.firstValue.done) {
            return offset;
        }

        offset = this.secondValue.parse(data, offset);
        if (!this.secondValue.done) {
            return offset;
        } else {
            offset = this.thirdValue.parse(data, offset);
            if (!this.thirdValue.done) {
                return offset;
            } else {
                return this.readEndOfContents(data, offset);
            }
        }
    }
}
