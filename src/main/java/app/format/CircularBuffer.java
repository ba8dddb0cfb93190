/*
 * Keeps the window as an array indexed modulo its size by masking. readFrom appends straight from
 * a BitReader, wrapping at the end of the array and increasing count. The ring never takes more
 * bytes than capacity minus count.
 */
package app.format;

/**
 * Ring buffer holding the inflater's sliding window: data written at readPos (the write index)
 * and count bytes not yet handed out, which end just before readPos.
 */
public class CircularBuffer {
    public byte[] data;
    public int capacity;
    public int mask;
    public int count;
    public int readPos;

    public CircularBuffer(int capacity) {
        this.capacity = capacity;
        // Masking only works as a modulus when capacity is a power of two; for 32768 the mask is
        // 32767.
        this.mask = capacity - 1;
        this.data = new byte[capacity];
        this.count = 0;
        this.readPos = 0;
    }

    /**
     * Copies up to length stored-block bytes from the reader into the free part of the ring and
     * returns how many were copied.
     */
    public int readFrom(BitReader reader, int length) {
        // The copy is limited by the free space and by what the reader still holds, so a full ring
        // copies 0 bytes.
        length = Math.min(Math.min(length, this.capacity - this.count), reader.remaining());
        int copied = 0;
        while (copied < length) {
            // Each chunk stops at the end of the array. For example, with capacity 32768, readPos
            // 32760 and length 20, the first chunk is 8 bytes, readPos wraps to 0, and the second
            // chunk is 12 bytes.
            int n = Math.min(length - copied, this.capacity - this.readPos);
            int got = reader.readBytes(this.data, this.readPos, n);
            // A read that returns nothing ends the copy early, and count grows only by the bytes
            // actually copied.
            if (got <= 0) {
                break;
            }
            this.readPos = (this.readPos + got) & this.mask;
            copied += got;
        }
        this.count += copied;
        return copied;
    }
}
