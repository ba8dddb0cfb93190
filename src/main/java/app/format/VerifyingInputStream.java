/*
 * Decompresses raw deflate data pulled from source through the InflateState, feeding mac every
 * byte it returns and counting the compressed bytes taken in bytesRead. read refills the inflater
 * from source only when it yields nothing. At the end of the deflate data it calls finishBlock
 * once, where a subclass can use readExact and decodeLittleEndian on the bytes that follow.
 */
package app.format;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Inflating input stream over raw deflate data. Subclasses check what follows the deflate data
 * in finishBlock; mac is the CRC-32 of everything returned.
 */
public class VerifyingInputStream extends InputStream {
    public InputStream source;
    public InflateState inflater;
    public byte[] buffer;
    public Checksum mac = new Checksum();
    public long bytesRead;
    public long expectedLength;
    public boolean closeUnderlying = true;
    public boolean closed;
    public boolean ended;
    /** A read that finds no input returns 0 instead of reporting the end. */
    public boolean returnOnZero;
    /** Input is read only as far as the source reports it available. */
    public boolean nonBlocking;

    public VerifyingInputStream(InputStream source, InflateState inflater, int bufferSize) {
        this.source = source;
        this.inflater = inflater;
        this.buffer = new byte[bufferSize];
    }

    public VerifyingInputStream(InputStream source) {
        this(source, new InflateState(), 4096);
    }

    /** Called once the deflate data has ended. */
    public void finishBlock() {
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        int n;
        // A zero from the array read means no input yet. With returnOnZero it becomes -1;
        // otherwise the loop retries until a byte or the end arrives.
        while ((n = this.read(one, 0, 1)) == 0) {
            if (this.returnOnZero) {
                return -1;
            }
        }
        return n < 0 ? -1 : one[0] & 255;
    }

    @Override
    public int read(byte[] data, int offset, int length) throws IOException {
        // After the end every read returns -1, which is why finishBlock runs only once.
        if (this.ended) {
            return -1;
        }
        if (length <= 0) {
            return 0;
        }
        while (true) {
            int n = this.inflater.decompress(data, offset, length);
            if (n > 0) {
                // Only the bytes actually handed out enter mac.
                this.mac.update(data, offset, n);
                return n;
            }
            if (this.inflater.finished()) {
                this.ended = true;
                this.finishBlock();
                return -1;
            }
            int wanted = this.buffer.length;
            if (this.nonBlocking) {
                // In nonBlocking mode at most available() bytes are requested, and 0 is returned
                // when none are ready.
                wanted = Math.min(wanted, this.source.available());
                if (wanted <= 0) {
                    return 0;
                }
            }
            int count = this.source.read(this.buffer, 0, wanted);
            if (count < 0) {
                // A source that ends before the deflate data ends is an error, not a normal end.
                throw new EOFException();
            }
            if (count == 0) {
                return 0;
            }
            this.bytesRead += count;
            this.inflater.setInput(this.buffer, 0, count);
        }
    }

    @Override
    public int available() throws IOException {
        if (this.ended || this.closed) {
            return 0;
        }
        // Returns 1 as a hint when the inflater still holds output or bits; otherwise it returns
        // the source's count of compressed bytes.
        if (this.inflater.window.count > 0 || !this.inflater.bits.isEmpty()) {
            return 1;
        }
        return this.source.available();
    }

    /** Reads count bytes that follow the deflate data: first what the inflater holds, then more. */
    public byte[] readExact(int count) {
        try {
            byte[] out = new byte[count];
            BitReader bits = this.inflater.bits;
            // Skips to a byte boundary first, then takes the bytes the inflater already read past
            // the deflate end before reading source.
            bits.alignToByte();
            int got = bits.readBytes(out, 0, count);
            while (got < count) {
                int n = this.source.read(out, got, count - got);
                if (n <= 0) {
                    throw new EOFException();
                }
                got += n;
            }
            return out;
        } catch (IOException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * The lowest byte comes first: {0x78, 0x56, 0x34, 0x12} with length 4 gives 0x12345678, and
     * beyond 8 bytes the high ones are shifted out.
     */
    public long decodeLittleEndian(byte[] data, int offset, int length) {
        long value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (data[offset + i] & 255);
        }
        return value;
    }

    @Override
    public void close() throws IOException {
        // Repeated calls do nothing; source is closed only when closeUnderlying is set.
        if (this.closed) {
            return;
        }
        if (this.closeUnderlying) {
            this.source.close();
        }
        this.closed = true;
    }
}
