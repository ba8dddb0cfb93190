/*
 * Reads a zlib header in blocks: a first 2-byte block whose second byte has bit 0x20 set asks for
 * 4 more bytes through pending, and any other block sets pending to 0, ending the header.
 */
package app.format;

/**
 * Skips a zlib header (RFC 1950): CMF and FLG, then the 4-byte preset dictionary id when FLG's
 * FDICT bit is set.
 */
public class PaddedCipher extends BlockBuffer {
    public boolean headerRead = false;

    public PaddedCipher() {
        pending = 2;
    }

    @Override
    public void onBlock(byte[] data, int offset, int len) {
        if (!headerRead && (data[offset + 1] & 0x20) != 0) {
            headerRead = true;
            pending = 4;
            return;
        }
        pending = 0;
    }
}
