/*
 * Adapts java.util.zip.CRC32 to the Checksum2 interface, passing updates straight through and
 * reporting the running 32-bit value as a long.
 */
package app.format;

import java.util.zip.CRC32;

/**
 * CRC-32 (the gzip trailer checksum).
 */
public class Checksum implements Checksum2 {
    public CRC32 crc = new CRC32();

    @Override
    public long getValue() {
        return this.crc.getValue();
    }

    @Override
    public void update(byte[] data, int offset, int length) {
        this.crc.update(data, offset, length);
    }
}
