/*
 * Reads and writes a BER string whose tag number is 4, in either primitive form or constructed
 * form, where the nested segments are joined into value. readContent depends on inherited parser
 * state (headerRead, done, indefinite, length, tagByte). readHeader refreshes that state for each
 * nested segment, so after a call the fields describe the last segment read. When the input runs
 * short, readContent returns the offset it was given, so the caller can add bytes and call again.
 */
package app.format;

public class BerConstructedString extends Int32Node {

    public BerConstructedString() {
        this.expectedTag = 4;
    }

    @Override
    public void encodeTo(BerBuffer out) {
        byte[] value = this.value;
        // An empty value is written as a constructed header with indefinite length (bit 32 set),
        // built in a separate BerBuffer. A non-empty value goes out in primitive form.
        if (value.length == 0) {
            BerBuffer writer = new BerBuffer();
            writer.definite = false;
            writer.tagNumber = this.expectedTag | 32;
            out.writeEncoded(writer.encode());
        } else {
            out.writeRaw(value, this.expectedTag);
        }
    }

    @Override
    public int readContent(byte[] data, int offset) {
        if (this.indefinite) {
            while (!this.done) {
                this.headerRead = false;
                int next = readHeader(data, offset);
                // readHeader overwrites indefinite with the nested segment's form, so it is set
                // back here to keep the outer loop in indefinite mode.
                this.indefinite = true;
                boolean finished = this.done;
                if (finished) {
                    break;
                } else if (!this.headerRead) {
                    this.headerRead = true;
                    return offset;
                } else if (finished) {
                    break;
                } else {
                    if (this.tagByte <= 0 || this.length + next >= data.length) {
                        return offset;
                    }
                    // Each segment is appended by reallocating value at the combined size. For
                    // example, segments of 3 and 5 bytes give an 8-byte value.
                    byte[] previous = ByteUtil.copyBytes(this.value);
                    this.value = new byte[previous.length + this.length];
                    System.arraycopy(previous, 0, this.value, 0, previous.length);
                    System.arraycopy(data, next, this.value, previous.length, this.length);
                    offset = this.length + next;
                }
            }
            return readEndOfContents(data, offset);
        }
        if (!this.headerRead) {
            return offset;
        }
        int contentLength = this.length;
        // With a definite length, the whole outer content must already be in data; otherwise
        // nothing is consumed.
        int end = offset + contentLength;
        if (end > data.length) {
            return offset;
        }
        // constructed form: concatenate the nested segments
        if ((this.tagByte & 32) == 32) {
            while (true) {
                if (this.done || offset >= end) {
                    break;
                }
                this.headerRead = false;
                int next = readHeader(data, offset);
                if (this.done || next > end) {
                    break;
                }
                if (!this.headerRead) {
                    this.headerRead = true;
                    break;
                } else if (this.tagByte <= 0 || this.length + next > data.length) {
                    break;
                } else {
                    byte[] previous = ByteUtil.copyBytes(this.value);
                    this.value = new byte[previous.length + this.length];
                    System.arraycopy(previous, 0, this.value, 0, previous.length);
                    System.arraycopy(data, next, this.value, previous.length, this.length);
                    offset = next + this.length;
                }
            }
            // The string is marked done and the full outer length is consumed even if the loop
            // stopped early on a short or bad segment.
            this.done = true;
            return end;
        }
        // In primitive form the content is copied in one piece.
        this.value = ByteUtil.copyRange(data, offset, contentLength);
        offset += this.length;
        return readEndOfContents(data, offset);
    }

    public BerConstructedString(ParamsSource paramsSource) {
        this.expectedTag = 4;
    }
}
