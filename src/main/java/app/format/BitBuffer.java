/*
 * Packs variable-width bit fields, least significant bit first, into a growable byte array and
 * lets callers drain the finished bytes. writeBits fills an int accumulator and emits two bytes
 * once 16 bits collect, and flushBits pads out the partial tail. read hands out stored bytes and
 * resets both positions once everything is consumed.
 */
package app.format;

public class BitBuffer {
    public byte[] buffer = new byte[0x812c];
    public int readPos;
    public int writePos;
    public int bitAccumulator;
    public int bitCount;
    /**
     * Kept 20 bytes below the array length, matching grow, so a two-byte write after the check
     * still fits.
     */
    public int flushLimit = 0x8118;

    public boolean isEmpty() {
        return writePos == 0;
    }

    public int read(byte[] dest, int destPos, int maxLen) {
        if (bitCount >= 8) {
            buffer[writePos++] = (byte) bitAccumulator;
            bitAccumulator >>>= 8;
            bitCount -= 8;
        }

        int available = writePos - readPos;
        int toRead = Math.min(maxLen, available);
        System.arraycopy(buffer, readPos, dest, destPos, toRead);
        readPos += toRead;

        if (readPos == writePos) {
            readPos = 0;
            writePos = 0;
        }
        return toRead;
    }

    public void flushBits() {
        if (writePos == buffer.length) grow();
        if (bitCount > 0) buffer[writePos++] = (byte) bitAccumulator;
        if (bitCount > 8) buffer[writePos++] = (byte) (bitAccumulator >> 8);
        bitCount = bitAccumulator = 0;
    }

    public void writeBits(int value, int numBits) {
        // value must fit in numBits bits. Example: writeBits(5,3) then writeBits(0x1fff,13) gives
        // accumulator 0xFFFD with 16 bits, which is stored as 0xFD and then 0xFF.
        bitAccumulator |= value << bitCount;
        bitCount += numBits;
        if (bitCount >= 16) {
            if (writePos > flushLimit) grow();
            buffer[writePos++] = (byte) bitAccumulator;
            buffer[writePos++] = (byte) (bitAccumulator >> 8);
            bitAccumulator >>>= 16;
            bitCount -= 16;
        }
    }

    public void grow() {
        byte[] newBuf = new byte[buffer.length * 2];
        System.arraycopy(buffer, 0, newBuf, 0, buffer.length);
        buffer = newBuf;
        flushLimit = newBuf.length - 20;
    }
}
