/*
 * Verifying stream that checks an 8-byte trailer after each block and a final value on close.
 * finishBlock reads the trailer and compares its first four bytes, taken little-endian, with
 * mac.getValue(). close makes the same comparison against expectedLength before closing the
 * source.
 */
package app.format;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

import app.format2.AddressUtils;

public class ChecksumInputStream extends VerifyingInputStream {
    public ChecksumInputStream(InputStream source) {
        // An existing PushbackInputStream is reused rather than wrapped again, so bytes pushed
        // back stay in one stream.
        super(source instanceof PushbackInputStream ? (PushbackInputStream) source : new PushbackInputStream(source, 4096), new InflateState(), 4096);
        this.closeUnderlying = true;
    }

    @Override // app.format.VerifyingInputStream
    public void finishBlock() {
        byte[] magic = readExact(8);
        long expected = decodeLittleEndian(magic, 0, 4) & ~0;
        decodeLittleEndian(magic, 4, 4);
        if (expected != this.mac.getValue()) {
            throw new CryptoException(127, AddressUtils.decodeString("", 183, 33, 27));
        }
    }

    @Override // app.format.VerifyingInputStream, java.io.InputStream, java.io.Closeable, java.lang.AutoCloseable
    public void close() throws IOException {
        if (this.closed) {
            return;
        }
        // Throwing here leaves closed false and the source open, so a later close repeats the
        // check.
        if (this.expectedLength != 0 && this.mac != null && this.expectedLength != this.mac.getValue()) {
            throw new CryptoException(127, AddressUtils.decodeString("", 216, 30, 123));
        }
        if (this.closeUnderlying) {
            this.source.close();
        }
        this.closed = true;
    }
}
