/*
 * Pushes the bytes held in input through compression (flushOutput) or decompression (processInput)
 * in one of three formats picked by mode, creating the wrapped streams on first use and keeping
 * them between calls. Each call consumes and clears input. Produced bytes go to the listener and,
 * while keepOutput is true, are also appended to history. flushOutput(true) closes the compressor,
 * so the next call starts a new stream.
 */
package app.format;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Compression stream handler.
 */
public class ZlibStream extends Environment2 {

    /** Compression mode */
    public int mode = 0;

    /**
     * Static and non-final; without an assignment it is 0, which matches the default mode.
     */
    public static int MODE_RAW;

    /** Pending input data */
    public byte[] input = null;

    /** Progress listener */
    public EventSink listener = null;

    /** Compressed output buffer */
    public ByteArrayOutputStream outBuffer = null;

    /** Writer for compressed data */
    public OutputStream outStream = null;

    /** Input buffer */
    public BufferInputStream state = null;

    /** Decompression stream */
    public VerifyingInputStream inStream = null;

    /** If true, produced data is also collected in history */
    public boolean keepOutput = false;

    /** Data produced while keepOutput is true */
    public ByteBuilder history = new ByteBuilder();

    /** Compression level, clamped to 1-6 when applied */
    public int level2 = 4;

    /** Flag passed on to the wrapped streams */
    public boolean noWrap = false;

    public BlockBuffer codec;

    /**
     * x becomes the listener only when it is an EventSink, and y goes to the superclass.
     */
    public ZlibStream(Object x, Object y) {
        super(y);
        if (x instanceof EventSink) {
            listener = (EventSink) x;
        }
    }

    /** Notifies listener of progress */
    @Override
    public void notify(int x, String s) {
        if (listener != null) {
            listener.onStatus(x, s);
        }
    }

    /** Decompresses buffered input data */
    public void processInput() {
        try {
            if (state == null) {
                state = new BufferInputStream();
            }
            if (codec == null) {
                codec = (2 == mode ? new TerminalStateMachine() : (1 == mode ? new PaddedCipher() : new BlockBuffer()));
            }
            // the codec consumes input first; once it is done, the remainder is buffered
            if (codec.pending != 0) {
                // p is the number of bytes the codec consumed; if the codec still wants more, the
                // whole input belonged to it and nothing is decompressed yet.
                int p = codec.process(input, 0, input.length);
                if (codec.pending != 0) {
                    input = null;
                    return;
                }
                state.buffer.appendRange(input, p, input.length);
                input = null;
            }
            if (input != null && input.length > 0) {
                state.buffer.append(input);
                input = null;
            }
            // The decompressing stream is created once over state, with returnOnZero and
            // nonBlocking set, and later calls keep reading that same stream.
            if (inStream == null) {
                inStream = wrapInput(state);
                inStream.returnOnZero = true;
                inStream.nonBlocking = true;
            }
            // Output is read in 1 MiB chunks while data is available; each chunk is copied to its
            // exact length before going to history and the listener.
            byte[] bs = new byte[1024 * 1024];
            while (inStream.available() > 0) {
                int i = inStream.read(bs, 0, bs.length);
                if (i <= 0) {
                    break;
                }
                if (i > 0) {
                    byte[] chunk = new byte[i];
                    System.arraycopy(bs, 0, chunk, 0, i);
                    if (keepOutput) {
                        history.append(chunk);
                    }
                    if (listener != null) {
                        listener.onPayload(chunk);
                    }
                }
            }
            // Bytes up to state.position have been consumed, so they are removed from the front of
            // the buffer and the position is reset to -1.
            if (state.position >= 0 && state.buffer.position > 0) {
                state.buffer.removeRange(0, state.position + 1);
                state.position = -1;
            }
        } catch (IOException ioe) {
            throw new CryptoException(ioe);
        }
    }

    /** Wraps output stream for compression */
    public final OutputStream wrapOutput(OutputStream os) {
        // Returns null for an unknown mode; otherwise the sink's closed flag takes the value of
        // noWrap.
        CompressingOutputStream z = (mode == 2 ? new GzipOutput(os)
                : (mode == 1 ? new ZlibOutputStream(os) : (mode == MODE_RAW ? new CompressingOutputStream(os) : null)));
        if (z != null) {
            boolean nowrap = noWrap;
            BufferedSink out = z.sink;
            if (out != null) {
                out.closed = nowrap;
            }
            // The level is clamped to 1-6 and selects a threshold by index, so the default 4 uses
            // levelThresholds[3] and any value of 0 or less uses levelThresholds[0].
            int level = level2;
            BufferedFilter e = z.deflater.state;
            if (e instanceof Lz77Encoder) {
                Lz77Encoder d = (Lz77Encoder) e;
                if (level < 1) {
                    level = 1;
                } else if (level > 6) {
                    level = 6;
                }
                d.niceLength = d.levelThresholds[level - 1];
            }
        }
        return z;
    }

    /** Wraps input stream for decompression */
    public final VerifyingInputStream wrapInput(InputStream is) {
        try {
            VerifyingInputStream z;
            if (mode == 2) {
                z = new ChecksumInputStream(is);
            } else if (mode == 1) {
                ZlibInputStream d = new ZlibInputStream(is, false);
                z = d;
                d.headerChecked = true;
            } else if (mode == MODE_RAW) {
                z = new VerifyingInputStream(is);
            } else {
                z = null;
            }
            if (z != null) {
                z.closeUnderlying = noWrap;
            }
            return z;
        } catch (IOException ioe) {
            throw new CryptoException(ioe);
        }
    }

    /** Writes buffered input to output */
    public void flushOutput(boolean f) {
        try {
            // The output buffer and compressor are created lazily and reused across calls until a
            // final flush.
            if (outStream == null) {
                if (outBuffer == null) {
                    outBuffer = new ByteArrayOutputStream();
                }
                outStream = wrapOutput(outBuffer);
            }
            if (input != null && input.length > 0) {
                outStream.write(input, 0, input.length);
                input = null;
            }
            // With f true, the stream is flushed and closed so its trailing bytes reach outBuffer,
            // and outStream is dropped so the next call starts a new stream.
            if (f) {
                outStream.flush();
                outStream.close();
                outStream = null;
            }
            // The contents of outBuffer are delivered once, then discarded on a final flush or
            // reset otherwise, so the next call reports only new bytes.
            byte[] bs = outBuffer.toByteArray();
            if (bs != null && bs.length > 0) {
                if (keepOutput) {
                    history.append(bs);
                }
                if (listener != null) {
                    listener.onChunk(bs);
                }
            }
            if (f) {
                outBuffer = null;
            } else {
                outBuffer.reset();
            }
        } catch (IOException ioe) {
            throw new CryptoException(ioe);
        }
    }
}
