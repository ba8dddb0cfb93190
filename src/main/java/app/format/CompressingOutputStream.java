/*
 * Compresses written bytes through a DeflateStream into a BufferedSink that wraps the target
 * stream. The first write, or a close with no prior write, calls the beginStream hook. close
 * drives the deflater to completion before the writeEndMarker hook, so subclasses can surround the
 * deflate data with their own header and trailer. flush pushes pending output out on a byte
 * boundary without ending the stream.
 */
package app.format;

import java.io.IOException;
import java.io.OutputStream;

public class CompressingOutputStream extends OutputStream {

    public DeflateStream deflater = null;

    public BufferedSink sink = null;

    public boolean started = false;

    /**
     * Both constructors set this false. After close, every write or flush throws IOException.
     */
    public boolean closed = true;

    /** Called on close after the compressed data has been flushed. */
    public void writeEndMarker() throws IOException {
    }

    /** Called once before the first data is written. */
    public void beginStream() throws IOException {
    }

    public void writeSize(int size) throws IOException {
        // Emits the size as two writeShort calls: first the value itself, then size >> 16.
        DeflateStream stream = this.deflater;
        stream.writeShort(size);
        stream.writeShort(size >> 16);
    }

    @Override
    public void close() throws IOException {
        if (!this.closed) {
            if (!this.started) {
                beginStream();
            }
            DeflateStream stream = this.deflater;
            stream.state.flushMode = 1;
            // Keeps deflating until the encoder has switched flushMode to 2 and its bit buffer is
            // empty.
            while (stream.state.flushMode != 2 || !stream.state.source.isEmpty()) {
                stream.deflate();
            }
            stream.sink.flush();
            writeEndMarker();
            this.sink.flush();
            BufferedSink sink = this.sink;
            // An empty writeBlock follows the final flush. The underlying stream is closed only
            // when the sink's closed flag is set.
            sink.writeBlock(null, 0, 0);
            OutputStream out = sink.out;
            if (out != null && sink.closed) {
                out.close();
            }
            this.closed = true;
        }
    }

    @Override
    public void flush() throws IOException {
        if (!this.closed) {
            DeflateStream stream = this.deflater;
            stream.state.flushMode = 3;
            while (!stream.state.isIdle()) {
                // A deflate pass that produces nothing while work remains would loop forever, so
                // it fails instead.
                if (stream.deflate() <= 0 && !stream.state.isIdle()) {
                    throw new CryptoException(199, StringDecoder2.decodeSecond(24, 28, 20));
                }
            }
            Lz77Encoder state = stream.state;
            byte[] buffer = stream.outputBuffer;
            int length = buffer.length;
            BitBuffer pending = state.source;
            // emit an empty stored block to reach a byte boundary
            if (pending.bitCount > 0) {
                // Three zero bits start a non-final stored block. After byte alignment, LEN 0 and
                // NLEN 0xFFFF complete an empty block, the deflate sync marker that leaves the
                // output on a byte boundary.
                pending.writeBits(0, 3);
                state.source.flushBits();
                state.source.writeBits(0, 16);
                state.source.writeBits(65535, 16);
            }
            // Drains at most one outputBuffer's worth of pending bytes.
            int drained = state.source.read(buffer, 0, length);
            if (drained > 0) {
                stream.sink.writeBlock(stream.outputBuffer, 0, drained);
            }
            stream.sink.flush();
            this.sink.flush();
            return;
        }
        throw new IOException(StringDecoder2.decodeFirst(59, 33, 92));
    }

    /**
     * Leaves sink and deflater null, so both must be assigned before any write, flush or close.
     */
    public CompressingOutputStream() {
        this.sink = null;
        this.deflater = null;
        this.closed = false;
    }

    public CompressingOutputStream(OutputStream outputStream) {
        this.sink = new BufferedSink(outputStream);
        this.deflater = new DeflateStream(this.sink);
        this.started = false;
        this.closed = false;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] data) throws IOException {
        write(data, 0, data.length);
    }

    @Override
    public void write(byte[] data, int offset, int length) throws IOException {
        if (this.closed) {
            throw new IOException(StringDecoder2.decodeFirst(0, 33, 127));
        } else if (offset < 0 || offset + length > data.length) {
            throw new ArrayIndexOutOfBoundsException(StringDecoder2.decodeFirst(33, 26, 115));
        } else {
            if (!this.started) {
                // started is set only here, so close on a stream that was never written still
                // calls beginStream.
                beginStream();
                this.started = true;
            }
            this.deflater.writeBytes(data, offset, length);
        }
    }
}
