/*
 * Collects single bytes in a 1000-byte array and hands them to the wrapped stream in chunks, while
 * whole blocks go straight through once any pending bytes are written. When out is null, bytes are
 * still taken in and the count is reset, but nothing is written.
 */
package app.format;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class BufferedSink {

	public OutputStream out;

	
	
	public int count;
	public byte[] buffer = new byte[1000];


	public boolean closed;
	private Vector stack = new Vector();
	private Vector lengths = new Vector();
	public BufferedSink(OutputStream stream) {
		count = 0;
		closed = false;
		this.out = stream;
	}
	
	public void flush() throws IOException {
		writeBlock(null, 0, 0);
		if (this.out != null)
			this.out.flush();
	}

	
	
	
	
	/**
	 * When the array is full it is written out before the new byte is stored, so count always
	 * stays between 0 and buffer.length.
	 */
	public void writeByte(int value) throws IOException {
		if (count == buffer.length) {
			if (this.out != null)
			this.out.write(buffer, 0, buffer.length);
			count = 0;
		}
		buffer[count++] = (byte)(value);
	
	}
	/**
	 * Pending single bytes are written first so the stream sees bytes in call order; flush relies
	 * on this by passing a zero size.
	 */
	public void writeBlock(byte[] arr, int offset, int size) throws IOException {
		if (count != 0) {
			if (out != null)
			out.write(buffer, 0, count);
			count = 0;
		}
		if (size != 0) {
			if (out != null)
				out.write(arr, offset, size);
		}
	
	}
}
