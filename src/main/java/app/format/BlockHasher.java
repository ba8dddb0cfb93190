package app.format;

import app.format2.AddressUtils;

/**
 * Accumulates 16 byte blocks into a Poly1305 style authenticator state,
 * reducing modulo 2^130 - 5 after each block.
 */
public class BlockHasher {
	/** Internal state. */
	public int[] h = new int[4], r = new int[4], acc = new int[5];
	/** A buffer for incoming data to create a 16 byte block. */
	public int bufLen = 0;
	public byte[] buffer = new byte[16];
	
	public byte[] tag = new byte[0];
	
	/**
	 * Creates a new instance with a cleared state.
	 */
	public BlockHasher() {
		reset();
	}
	
	/**
	 * Submits additional data to the engine, which may be a part or all of
	 * the total data.
	 * 
	 * @param input
	 *        the buffer containing the data bytes to add.
	 * @param offset
	 *        where in the buffer the bytes start.
	 * @param length
	 *        the number of bytes to use from the buffer.
	 */
	public void update(byte[] input, int offset, int length) {
		if (input == null)
			throw new MessageException(AddressUtils.decodeString("", 0, 4, 38));
		if (length == 0)
			return;
		
		int copyLen;
		// Add incomplete blocks up to 16 bytes to buffer
		if (0 < bufLen) {
			copyLen = 16 - bufLen;
			if (copyLen > length) {
				System.arraycopy(input, offset, buffer, bufLen, length);
				bufLen += length;
				return;
			}
			System.arraycopy(input, offset, buffer, bufLen, copyLen);
			processBlocks(buffer, 16, 0, 1, this); // ...and hibit.
			offset += copyLen;
			length -= copyLen;
		}
		
		// Remove incomplete blocks and save in buffer for next update
		int remLen = length % 16;
		if (0 < (copyLen = length - remLen))
			processBlocks(input, copyLen, offset, 1, this); // ...and hibit.
		
		// Put remaining bytes, if any, in the buffer to wait for next update
		if (remLen > 0)
			System.arraycopy(input, offset + copyLen, buffer, 0, remLen);
		// remaining buf size
		bufLen = remLen;
	}
	
	/**
	 * Processes whole 16 byte blocks, updating the internal accumulator.
	 */
	public final void processBlocks(byte[] buffer, int length, int index,
			int cvalue, BlockHasher mac) {
		int[] r = mac.r; // mac's key
		int[] acc = mac.acc;
		// r + (r >>> 2) for the limbs that wrap around modulo 2^130 - 5
		int r1 = r[1] + (r[1] >>> 2);
		int r2 = r[2] + (r[2] >>> 2);
		int r3 = r[3] + (r[3] >>> 2);
		long lt0, lt1, lt2, lt3;
		long s1, s2, s3;
		long d0, d1, d2, d3;
		int t0, t1, t2, t3, c;
		// Split input into 16 byte chunks
		while (length >= 16) {
			// Add input into the accumulator
			t0 = (buffer[index++] & 0x00FF) | ((buffer[index++] << 8) & 0xFF00)
					| ((buffer[index++] << 16) & 0xFF0000)
					| ((buffer[index++] << 24) & 0xFF000000);
			lt0 = (acc[0] & 0xFFFFFFFFL) + (t0 & 0xFFFFFFFFL);
			acc[0] = (int) lt0;
			t1 = (buffer[index++] & 0x00FF) | ((buffer[index++] << 8) & 0xFF00)
					| ((buffer[index++] << 16) & 0xFF0000)
					| ((buffer[index++] << 24) & 0xFF000000);
			lt1 = (acc[1] & 0xFFFFFFFFL) + (lt0 >>> 32) + (t1 & 0xFFFFFFFFL);
			acc[1] = (int) lt1;
			t2 = (buffer[index++] & 0x00FF) | ((buffer[index++] << 8) & 0xFF00)
					| ((buffer[index++] << 16) & 0xFF0000)
					| ((buffer[index++] << 24) & 0xFF000000);
			lt2 = (acc[2] & 0xFFFFFFFFL) + (lt1 >>> 32) + (t2 & 0xFFFFFFFFL);
			acc[2] = (int) lt2;
			t3 = (buffer[index++] & 0x00FF) | ((buffer[index++] << 8) & 0xFF00)
					| ((buffer[index++] << 16) & 0xFF0000)
					| ((buffer[index++] << 24) & 0xFF000000);
			lt3 = (acc[3] & 0xFFFFFFFFL) + (lt2 >>> 32) + (t3 & 0xFFFFFFFFL);
			acc[3] = (int) lt3;
			acc[4] = (int) (lt3 >>> 32) + cvalue + acc[4];
			// Multiply the accumulator by r
			s1 = r1;
			s2 = r2;
			s3 = r3;
			d0 = (acc[0] & 0xFFFFFFFFL) * r[0] + (acc[1] & 0xFFFFFFFFL) * s3
					+ (acc[2] & 0xFFFFFFFFL) * s2
					+ (acc[3] & 0xFFFFFFFFL) * s1;
			d1 = (acc[0] & 0xFFFFFFFFL) * r[1] + (acc[1] & 0xFFFFFFFFL) * r[0]
					+ (acc[2] & 0xFFFFFFFFL) * s3
					+ (acc[3] & 0xFFFFFFFFL) * s2
					+ acc[4] * s1;
			d2 = (acc[0] & 0xFFFFFFFFL) * r[2] + (acc[1] & 0xFFFFFFFFL) * r[1]
					+ (acc[2] & 0xFFFFFFFFL) * r[0]
					+ (acc[3] & 0xFFFFFFFFL) * s3
					+ acc[4] * s2;
			d3 = (acc[0] & 0xFFFFFFFFL) * r[3] + (acc[1] & 0xFFFFFFFFL) * r[2]
					+ (acc[2] & 0xFFFFFFFFL) * r[1]
					+ (acc[3] & 0xFFFFFFFFL) * r[0]
					+ acc[4] * s3;
			acc[4] *= r[0];
			// Propagate carries
			acc[0] = (int) d0;
			d1 += d0 >>> 32;
			acc[1] = (int) d1;
			d2 += d1 >>> 32;
			acc[2] = (int) d2;
			d3 += d2 >>> 32;
			acc[3] = (int) d3;
			acc[4] += (int) (d3 >>> 32);
			// Partial reduction modulo 2^130 - 5
			c = (acc[4] >>> 2) + (acc[4] & ~3);
			acc[4] &= 3;
			acc[0] += c;
			c = ((((acc[0] - c) ^ c) | (acc[0] ^ c)) ^ acc[0]) >>> 31;
			acc[1] += c;
			c = (((c ^ (acc[1] - c)) | (acc[1] ^ c)) ^ acc[1]) >>> 31;
			acc[2] += c;
			c = (((c ^ (acc[2] - c)) | (acc[2] ^ c)) ^ acc[2]) >>> 31;
			acc[3] += c;
			c = (((c ^ (acc[3] - c)) | (acc[3] ^ c)) ^ acc[3]) >>> 31;
			acc[4] += c;
			length -= 16;
		}
	}
	
	/**
	 * Loads bytes into little-endian words.
	 */
	public final void loadWords(byte[] buffer, int index, int len, int[] words) {
		int jj = 0, ending = index + len;
		while (index < ending) {
			words[jj++] = (buffer[index++] & 0x00FF)
					| ((buffer[index++] << 8) & 0xFF00)
					| (((buffer[index++]) << 16) & 0xFF0000)
					| ((buffer[index++]) << 24 & 0xFF000000);
		}
	}
	
	public byte[] getTag() {
		return tag;
	}
	
	public void reset() {
		bufLen = 0;
		for (int i = 0; i < 16; i++)
			buffer[i] = 0;
		for (int i = 0; i < 4; i++)
			r[i] = h[i] = 0;
		for (int i = 0; i < 5; i++)
			acc[i] = 0;
		tag = new byte[0];
	}
}
