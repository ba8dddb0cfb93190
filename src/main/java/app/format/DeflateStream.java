/*
 * writeBytes points the encoder at the caller's bytes and calls deflate until all are taken in.
 * Each deflate step may slide the window, copies in what fits, lets the encoder code it and closes
 * blocks as flushMode asks. It then drains the encoder's finished bytes to the sink through a
 * 4096-byte buffer. The encoder is the only state kept between steps.
 */
package app.format;

import java.io.IOException;

/**
 * Raw deflate writer: feeds the caller's bytes through the LZ77 stage (state) and writes the
 * coded blocks to sink. The state's flushMode asks for a finish (1) or a flush (3).
 */
public class DeflateStream {
    public Lz77Encoder state;
    public BufferedSink sink;
    public byte[] outputBuffer = new byte[4096];

    public DeflateStream(BufferedSink sink) {
        this.sink = sink;
        this.state = new Lz77Encoder();
    }

    /** Writes a 16-bit value, low byte first, straight to the sink. */
    public void writeShort(int value) throws IOException {
        this.sink.writeByte(value & 255);
        this.sink.writeByte((value >> 8) & 255);
    }

    public void writeBytes(byte[] data, int offset, int length) throws IOException {
        Lz77Encoder e = this.state;
        // The encoder's output-named fields are the source here: deflate copies from outputBuffer
        // between outputOffset and outputLength. outputLength is an end index, so offset 10 with
        // length 5 gives 15.
        e.outputBuffer = data;
        e.outputOffset = offset;
        e.outputLength = offset + length;
        while (e.outputOffset < e.outputLength) {
            this.deflate();
        }
    }

    /** Runs one step of the encoder and returns the number of bytes written to the sink. */
    public int deflate() throws IOException {
        Lz77Encoder e = this.state;
        // Mode 2 means the last block is already written, so later calls only drain output.
        if (e.flushMode != 2) {
            byte[] window = e.inputBuffer;
            // Slides only when the window is full and caller bytes still wait, keeping exactly
            // 32768 bytes of history: inputOffset 40000 shifts by 7232 and becomes 32768.
            if (e.inputLength == window.length && e.outputOffset < e.outputLength && e.inputOffset > 32768) {
                this.slide(e.inputOffset - 32768);
            }
            int n = Math.min(e.outputLength - e.outputOffset, window.length - e.inputLength);
            if (n > 0) {
                System.arraycopy(e.outputBuffer, e.outputOffset, window, e.inputLength, n);
                e.inputLength += n;
                e.outputOffset += n;
            }
            boolean more = e.flushMode == 0 || e.outputOffset < e.outputLength;
            boolean full = e.encodeBlock(more);
            // A flush or finish closes its block only once every window byte is coded. A finish
            // marks it last, pads the bit stream and moves to mode 2; a flush goes back to 0.
            if (!more && e.inputOffset >= e.inputLength) {
                boolean last = e.flushMode == 1;
                e.rangeCoder.writeBlock(e.source, last);
                if (last) {
                    e.source.flushBits();
                    e.flushMode = 2;
                } else {
                    e.flushMode = 0;
                }
            } else if (full) {
                e.rangeCoder.writeBlock(e.source, false);
            }
            e.pending = e.inputLength - e.inputOffset + e.outputLength - e.outputOffset;
        }
        int total = 0;
        int n;
        while ((n = e.processChunk(this.outputBuffer, 0, this.outputBuffer.length)) > 0) {
            this.sink.writeBlock(this.outputBuffer, 0, n);
            total += n;
        }
        return total;
    }

    /** Drops the first shift bytes of the window and moves the hash positions down with them. */
    public final void slide(int shift) {
        Lz77Encoder e = this.state;
        System.arraycopy(e.inputBuffer, shift, e.inputBuffer, 0, e.inputLength - shift);
        e.inputOffset -= shift;
        e.inputLength -= shift;
        for (int i = 0; i < e.hashHead.length; i++) {
            e.hashHead[i] = moved(e.hashHead[i], shift);
        }
        short[] chain = e.hashChain;
        for (int p = 0; p < chain.length; p++) {
            // hashChain is indexed by position, so entries move down shift slots, and the top
            // shift slots, which have no source, become empty.
            chain[p] = p + shift < chain.length ? moved(chain[p + shift], shift) : (short) -1;
        }
    }

    /**
     * position is read as unsigned, with 0xffff as empty; with shift 7232, 40000 becomes 32768 and
     * 5000 becomes -1.
     */
    public static short moved(short position, int shift) {
        int p = position & 0xffff;
        return p == 0xffff || p < shift ? (short) -1 : (short) (p - shift);
    }
}
