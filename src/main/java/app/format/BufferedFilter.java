/*
 * Holds the cursors for an input and an output byte buffer over a BitBuffer source. It counts the
 * bytes read from the source, and reports idle or empty states from the pending count, the output
 * cursors and the source.
 */
package app.format;

public abstract class BufferedFilter {
    public byte[] inputBuffer;
    public int inputOffset;
    public int inputLength;
    public byte[] outputBuffer;
    public int outputOffset;
    public int outputLength;
    public long totalRead;
    public BitBuffer source;
    public int pending;

    /**
     * Whatever the source's read returns is added to totalRead as a long, so the running count can
     * go past the int range.
     */
    public int processChunk(byte[] buffer, int offset, int count) {
        int read = this.source.read(buffer, offset, count);
        this.totalRead += (long)read;
        return read;
    }

    public boolean isIdle() {
        return this.pending == 0 && this.source.isEmpty();
    }

    public boolean isOutputEmpty() {
        return this.outputOffset == this.outputLength && this.source.isEmpty();
    }
}
