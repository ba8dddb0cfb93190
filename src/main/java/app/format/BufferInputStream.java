/*
 * Reads back the bytes stored in a ByteBuilder one at a time, with position at -1 before the first
 * read.
 */
package app.format;

import java.io.InputStream;

public class BufferInputStream extends InputStream {
    public ByteBuilder buffer = new ByteBuilder();
    public int position = -1;

    @Override
    public int available() {
        return position < 0 ? buffer.position : buffer.position - position - 1;
    }

    @Override
    public void close() {
        buffer.reset();
        position = -1;
    }

    @Override
    public int read() {
        // Reaching the end clears the buffer, so later reads return -1 until it is refilled.
        if (++position >= 0 && position < buffer.position) return buffer.byteAt(position) & 0xff;
        position = -1;
        buffer.reset();
        return -1;
    }
}
