/*
 * Implementations fix the byte order for a value of length bytes at offset in data.
 */
package app.format;

/**
 * Byte order used by DerReader to read and write a number of 1 to 8 bytes.
 */
public abstract class WordStream {
    public abstract long read(byte[] data, int offset, int length);

    public abstract void write(long value, byte[] data, int offset, int length);
}
