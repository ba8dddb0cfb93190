/*
 * Frames the deflated output of CompressingOutputStream as a zlib stream. beginStream writes the
 * two fixed header bytes. Each write passes the bytes on to be compressed and also adds them to
 * the running Adler-32 in checksum. writeEndMarker then appends that checksum's bytes through the
 * shared sink. The calls must come in that order, because the trailer covers only what went
 * through write before it.
 */
package app.format;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a zlib stream (RFC 1950): two header bytes, the deflated body and the Adler-32 of the
 * uncompressed data.
 */
public class ZlibOutputStream extends CompressingOutputStream {
    /**
     * Public and never reset here, so one instance covers exactly one stream.
     */
    public Adler32Checksum checksum = new Adler32Checksum();

    public ZlibOutputStream(OutputStream outputStream) {
        super(outputStream);
    }

    @Override
    public void beginStream() throws IOException {
        // deflate with a 32K window, default level; 0x789C is a multiple of 31
        this.sink.writeByte(0x78);
        this.sink.writeByte(0x9C);
    }

    @Override
    public void writeEndMarker() throws IOException {
        byte[] value = this.checksum.toBytes();
        this.sink.writeBlock(value, 0, value.length);
    }

    @Override
    public void write(byte[] data, int offset, int length) throws IOException {
        // The checksum is taken over the uncompressed bytes as the caller passed them, not over
        // the compressed output.
        super.write(data, offset, length);
        this.checksum.update(data, offset, length);
    }
}
