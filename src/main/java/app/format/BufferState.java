/*
 * Plain holder of input and output byte arrays, read and write positions, and a label.
 */
package app.format;

import app.format2.AddressUtils;

public class BufferState {
    public static byte[] EMPTY_BYTES = new byte[0];
    public byte[] data;
    public String label = AddressUtils.decodeString("", 0, 8, 51);
    public byte[] input = new byte[0];
    public byte[] output = new byte[0];
    public int readPos;
    public int writePos;
}
