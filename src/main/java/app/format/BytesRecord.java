/*
 * Holds a raw byte array under tag 3 and writes it back through BerBuffer.writeCheckedBytes with
 * that same tag.
 */
package app.format;

public class BytesRecord extends TlvReader {
    public BytesRecord() {
        this.expectedTag = 3;
    }

    public BytesRecord(byte[] bArr) {
        this.expectedTag = 3;
        this.value = bArr;
    }

    @Override
    public void encodeTo(BerBuffer berBuffer) {
        berBuffer.writeCheckedBytes(this.value, this.expectedTag);
    }
}
