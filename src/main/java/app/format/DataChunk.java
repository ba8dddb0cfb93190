/*
 * Pairs a byte array with a separate count of bytes in use.
 */
package app.format;

public class DataChunk {
    public byte[] data;
    public int length;
}
