/*
 * Pairs an encoded byte array with the offset of its content. Callers set both public fields
 * directly.
 */
package app.format;

/**
 * Encoded bytes, with the offset where the content starts inside them (0 for a definite form).
 */
public class ByteSlice {
    public byte[] data;
    public int offset;
}
