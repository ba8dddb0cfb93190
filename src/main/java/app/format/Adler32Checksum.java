/*
 * Wraps java.util.zip.Adler32, and its state keeps accumulating across update calls.
 */
package app.format;

import java.util.zip.Adler32;

/**
 * Adler-32 (the zlib trailer checksum, RFC 1950).
 */
public class Adler32Checksum implements Checksum2 {
    public Adler32 adler = new Adler32();

    @Override
    public long getValue() {
        return this.adler.getValue();
    }

    @Override
    public void update(byte[] data, int offset, int length) {
        this.adler.update(data, offset, length);
    }

    /** The value as four bytes, most significant first. */
    public byte[] toBytes() {
        long v = this.getValue();
        // Big-endian, so 0x11E60398 gives 11 E6 03 98; with no input the value is 1, giving 00 00
        // 00 01.
        return new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }
}
