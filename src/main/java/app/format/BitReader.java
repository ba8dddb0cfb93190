/*
 * Pulls little-endian bit fields, and then whole bytes, out of buffer between readPos and endPos.
 * peekBits refills bitBuffer from the source. readBits and nextBits peek and then consume.
 * alignToByte drops bits up to a byte boundary so that readBytes can hand out whole bytes.
 * Buffered bits are always returned before any unread source byte.
 */
package app.format;

/**
 * Reads bits least-significant first from a byte array range.
 */
public class BitReader {
    /**
     * Source array; callers assign buffer, readPos and endPos directly, since the constructor
     * leaves buffer null.
     */
    public byte[] buffer;
    public int readPos;
    public int endPos;
    /**
     * Pending bits, with the next bit lowest; bitCount says how many low bits are valid.
     */
    public int bitBuffer;
    public int bitCount;
    
    public BitReader() {
        this.readPos = 0;
        this.endPos = 0;
        this.bitBuffer = 0;
        this.bitCount = 0;
    }
    
    /**
     * Counts whole bytes left: unread source bytes plus complete bytes still in bitBuffer, so 3
     * source bytes and 13 buffered bits give 4.
     */
    public int remaining() {
        return (this.endPos - this.readPos) + (this.bitCount >> 3);
    }
    
    public int readBits(int numBits) {
        int result = peekBits(numBits);
        if (result != -1) {
            consumeBits(numBits);
        }
        return result;
    }
    
    /**
     * Expects bitCount to be a multiple of 8, as alignToByte leaves it, and returns fewer than
     * length when the source runs short.
     */
    public int readBytes(byte[] dest, int offset, int length) {
        int bytesExtracted = 0;
        
        // If we have bits remaining, flush those out first
        while (this.bitCount > 0 && length > 0) {
            dest[offset] = (byte) this.bitBuffer;
            this.bitBuffer >>= 8;
            this.bitCount -= 8;
            length--;
            bytesExtracted++;
            offset++;
        }
        
        if (length == 0) {
            return bytesExtracted;
        }
        
        // Read any remaining octets directly from source
        int available = this.endPos - this.readPos;
        int toRead = Math.min(length, available);
        System.arraycopy(this.buffer, this.readPos, dest, offset, toRead);
        this.readPos += toRead;
        
        // When an odd number of bytes is left, move the next one into the bit buffer
        int remainingOdd = (this.readPos - this.endPos) & 1;
        if (remainingOdd != 0) {
            int extraByte = this.buffer[this.readPos++] & 0xFF;
            this.bitBuffer = extraByte;
            this.bitCount = 8;
        }
        
        bytesExtracted += toRead;
        return bytesExtracted;
    }
    
    /**
     * Does no checking, so call it only after peekBits has made numBits available.
     */
    public void consumeBits(int numBits) {
        this.bitBuffer >>= numBits;
        this.bitCount -= numBits;
    }

    public boolean isEmpty() {
        return this.readPos == this.endPos;
    }
    
    public int nextBits(int count) {
        int n2 = this.peekBits(count);
        if (n2 != -1) {
            this.consumeBits(count);
        }
        return n2;
    }
    
    /**
     * Drops the bits below the next byte boundary: a bitCount of 13 loses 5 bits and keeps 8.
     */
    public void alignToByte() {
        this.bitBuffer >>= (this.bitCount & 7);
        this.bitCount &= 65528;
    }
    
    /**
     * Returns the low count bits without consuming them, or -1 when the source cannot supply
     * enough. A refill adds two bytes as 16 bits, or just the last byte, so counts up to 16 are
     * covered by one refill. With bytes B4 01 and an empty bitBuffer, peekBits(3) loads 0x1B4 and
     * returns 4.
     */
    public int peekBits(int count) {
        if (this.bitCount < count) {
            if (this.readPos == this.endPos) {
                return -1;
            }
            if (this.readPos == this.endPos - 1) {
                if (this.bitCount + 8 < count) {
                    return -1;
                }
                int next = this.buffer[this.readPos] & 0xFF;
                this.bitBuffer |= next << this.bitCount;
                this.bitCount += 8;
                this.readPos++;
            } else {
                int low16 = ((this.buffer[this.readPos++] & 0xFF) | ((this.buffer[this.readPos++] & 0xFF) << 8));
                this.bitBuffer |= low16 << this.bitCount;
                this.bitCount += 16;
            }
        }
        return this.bitBuffer & ((1 << count) - 1);
    }
}
