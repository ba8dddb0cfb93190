/*
 * Subclasses override onBlock to read each complete block and set pending; a partial block stays
 * in block between process calls.
 */
package app.format;

/**
 * Collects input in blocks: once pending bytes have arrived they go to onBlock, which sets the
 * size of the next block (0 when done). With pending 0 nothing is taken.
 */
public class BlockBuffer {
    public int pending = 0;
    public byte[] block = new byte[0];
    public int filled = 0;

    /** Takes bytes from data[off..off+len) until no block is pending; returns the index after the last byte taken. */
    public int process(byte[] data, int off, int len) {
        int pos = off;
        int end = off + len;
        while (this.pending > 0 && pos < end) {
            if (this.block.length < this.pending) {
                this.block = java.util.Arrays.copyOf(this.block, this.pending);
            }
            int take = Math.min(this.pending - this.filled, end - pos);
            System.arraycopy(data, pos, this.block, this.filled, take);
            this.filled += take;
            pos += take;
            if (this.filled == this.pending) {
                this.filled = 0;
                // onBlock may set a new pending, which the loop then fills from the same input.
                // For example, pending 4 fed 3 bytes and then 2: the first call keeps 3, and the
                // second takes 1, completes the block and, with the default onBlock, returns just
                // after it.
                onBlock(this.block, 0, this.pending);
            }
        }
        return pos;
    }

    /** Handles one complete block and sets pending for the next one. */
    public void onBlock(byte[] data, int offset, int len) {
        this.pending = 0;
    }
}
