/*
 * Writes a gzip stream in three steps. beginStream emits the header. write passes data to the
 * inherited write while tracking a checksum and the uncompressed byte count. writeEndMarker
 * appends those two values as the trailer. The header and the compressed data go to one
 * BufferedSink made in the constructor, and fileName and comment must be set before beginStream
 * because they decide the flag byte.
 */
package app.format;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

public class GzipOutput extends CompressingOutputStream {
    public static byte[] gzipMagic = {31, -117};
    public Checksum checksum;
    public String comment;
    public String fileName;
    public long bytesWritten;
    public long modificationTime = 0;
    public String charset = "";

    @Override
    public void writeEndMarker() throws IOException {
        // The cast keeps only the low 32 bits, so a count of 5,000,000,000 bytes is written as
        // 705,032,704.
        writeSize((int) (this.checksum.getValue() & -1));
        writeSize((int) (this.bytesWritten & -1));
    }

    @Override
    public void beginStream() throws IOException {
        int i;
        byte[] bArr;
        this.sink.writeBlock(gzipMagic, 0, 2);
        // 8 is the deflate compression method.
        this.sink.writeByte(8);
        // Flag bit 8 marks a stored file name and bit 16 a comment (RFC 1952). The fields below
        // follow in that order: file name, then comment.
        if (this.fileName.length() > 0) {
            i = 8;
        } else {
            i = 0;
        }
        if (this.comment.length() > 0) {
            i |= 16;
        }
        this.sink.writeByte(i);
        // A zero time means the current time in seconds. It is stored, so a later header reuses
        // the same value.
        if (this.modificationTime == 0) {
            this.modificationTime = new Date().getTime() / 1000;
        }
        writeSize((int) (this.modificationTime & -1));
        // These are the extra-flags byte and the operating-system byte that complete the fixed
        // header.
        this.sink.writeByte(0);
        this.sink.writeByte(255);
        if (this.fileName.length() > 0) {
            // An empty charset falls back to the platform default encoding, and each string is
            // ended by a zero byte.
            if (ByteUtil.isEmpty(this.charset)) {
                bArr = this.fileName.getBytes();
            } else {
                bArr = ByteUtil.stringToBytesWithCharset(this.fileName, this.charset);
            }
            this.sink.writeBlock(bArr, 0, bArr.length);
            this.sink.writeByte(0);
        }
        if (this.comment.length() > 0) {
            if (ByteUtil.isEmpty(this.charset)) {
                bArr = this.comment.getBytes();
            } else {
                bArr = ByteUtil.stringToBytesWithCharset(this.comment, this.charset);
            }
            this.sink.writeBlock(bArr, 0, bArr.length);
            this.sink.writeByte(0);
        }
    }

    public GzipOutput(OutputStream outputStream) {
        this.comment = "";
        this.fileName = "";
        this.checksum = new Checksum();
        BufferedSink rawOutput = this.sink = new BufferedSink(outputStream);
        this.deflater = new DeflateStream(rawOutput);
        this.closed = false;
        this.bytesWritten = 0L;
        this.charset = "";
    }

    @Override
    public void write(byte[] bArr, int i, int i2) throws IOException {
        super.write(bArr, i, i2);
        // The checksum and the count cover the uncompressed input, which is what the trailer
        // records.
        this.checksum.update(bArr, i, i2);
        this.bytesWritten += i2;
    }
}
