/*
 * Computes the MD4 hash. Callers feed bytes through update, which collects them into 64-byte
 * blocks and compresses each full block into the four state words with processBlock. finish pads
 * the message, appends its bit length, compresses the last blocks and returns the 16-byte digest.
 * finish zeroes state and uses up byteCount, so reset must run before the object hashes another
 * message.
 */
package app.format;

/**
 * The MD4 cryptographic hash algorithm.
 */
public class Md4Digest extends TransformBase
{
	/**
	 * state holds the chaining words, buffer holds the partial block, and words is scratch space
	 * for the 16 little-endian words of the block being compressed.
	 */
	public int state[] = new int[4];
	public byte buffer[] = new byte[64];
	public int words[] = new int[16];

	/**
	 * bufferPos stays below 64 between calls because a full buffer is compressed at once;
	 * byteCount totals all input bytes for the length field.
	 */
	public int bufferPos = 0;
	public long byteCount = 0;

	public Md4Digest()
	{
		tag = 128;
		reset();
	}

	@Override
	public void update(byte[] data, int offset, int length)
	{
		// Copies at most enough to fill the block. Example: bufferPos 60 and length 10 copies 4
		// bytes, compresses the block, then copies the remaining 6.
		while (length > 0) {
			int n = Math.min(length, 64 - bufferPos);
			System.arraycopy(data, offset, buffer, bufferPos, n);
			length -= n;
			offset += n;
			byteCount += n;
			bufferPos += n;
			if (bufferPos == 64)
				processBlock();
		}
	}

	@Override
	public byte[] finish()
	{
		// create padding
		buffer[bufferPos++] = (byte) 0x80;
		// The 8-byte length must fit after position 56. With 60 bytes buffered, the 0x80 leaves
		// bufferPos at 61, so that block is zero-filled and compressed, and the length goes into a
		// fresh all-zero block.
		if (bufferPos > 56) {
			while (bufferPos < 64)
				buffer[bufferPos++] = 0;
			processBlock();
		}
		while (bufferPos < 56)
			buffer[bufferPos++] = 0;
		// append the message length in bits, little-endian
		byteCount *= 8;
		// Writes the bit count low byte first into bytes 56..63. Example: a 3-byte message gives
		// 24, so byte 56 is 0x18 and the rest are 0.
		while (bufferPos < 64) {
			buffer[bufferPos++] = (byte) (byteCount & 0xff);
			byteCount >>>= 8;
		}
		processBlock();

		// extract result
		result = new byte[16];
		int p = 0;
		// Each state word is emitted low byte first, then cleared.
		for (int i=0; i<4; i++) {
			result[p++] = (byte) (state[i] & 0xff);
			result[p++] = (byte) (state[i] >>> 8);
			result[p++] = (byte) (state[i] >>> 16);
			result[p++] = (byte) (state[i] >>> 24);
			state[i] = 0;
		}
		return result;
	}

	@Override
	public void reset()
	{
		bufferPos = 0;
		byteCount = 0;
		// These are the fixed MD4 starting values; any change alters every digest.
		state[0] = 0x67452301;
		state[1] = 0xefcdab89;
		state[2] = 0x98badcfe;
		state[3] = 0x10325476;
	}

	public final void processBlock()
	{
		int a, b, c, d;
		a = state[0];
		b = state[1];
		c = state[2];
		d = state[3];
		// The masks are needed because Java bytes are signed; without them a byte such as 0x80
		// would sign-extend and set the word's higher bits.
		for (int i=0, j=0; i<16; i++, j+=4) {
			words[i] =     (buffer[j  ] << 0 ) & 0xff;
			words[i] |= ((buffer[j+1] << 8 ) & 0xff00);
			words[i] |= ((buffer[j+2] << 16) & 0xff0000);
			words[i] |= ((buffer[j+3] << 24) & 0xff000000);
		}
		// round 1
		a = ((b & c) | ((~b) & d)) + words[0] + a;
		a = (a << 3) | (a >>> 29);
		d = ((a & b) | ((~a) & c)) + words[1] + d;
		d = (d << 7) | (d >>> 25);
		c = ((d & a) | ((~d) & b)) + words[2] + c;
		c = (c << 11) | (c >>> 21);
		b = ((c & d) | ((~c) & a)) + words[3] + b;
		b = (b << 19) | (b >>> 13);
		a = ((b & c) | ((~b) & d)) + words[4] + a;
		a = (a << 3) | (a >>> 29);
		d = ((a & b) | ((~a) & c)) + words[5] + d;
		d = (d << 7) | (d >>> 25);
		c = ((d & a) | ((~d) & b)) + words[6] + c;
		c = (c << 11) | (c >>> 21);
		b = ((c & d) | ((~c) & a)) + words[7] + b;
		b = (b << 19) | (b >>> 13);
		a = ((b & c) | ((~b) & d)) + words[8] + a;
		a = (a << 3) | (a >>> 29);
		d = ((a & b) | ((~a) & c)) + words[9] + d;
		d = (d << 7) | (d >>> 25);
		c = ((d & a) | ((~d) & b)) + words[10] + c;
		c = (c << 11) | (c >>> 21);
		b = ((c & d) | ((~c) & a)) + words[11] + b;
		b = (b << 19) | (b >>> 13);
		a = ((b & c) | ((~b) & d)) + words[12] + a;
		a = (a << 3) | (a >>> 29);
		d = ((a & b) | ((~a) & c)) + words[13] + d;
		d = (d << 7) | (d >>> 25);
		c = ((d & a) | ((~d) & b)) + words[14] + c;
		c = (c << 11) | (c >>> 21);
		b = ((c & d) | ((~c) & a)) + words[15] + b;
		b = (b << 19) | (b >>> 13);
		// round 2
		a = ((b & c) | (b & d) | (c & d)) +  words[0] + 0x5a827999 + a;
		a = (a << 3) | (a >>> 29);
		d = ((a & b) | (a & c) | (b & c)) +  words[4] + 0x5a827999 + d;
		d = (d << 5) | (d >>> 27);
		c = ((d & a) | (d & b) | (a & b)) +  words[8] + 0x5a827999 + c;
		c = (c << 9) | (c >>> 23);
		b = ((c & d) | (c & a) | (d & a)) + words[12] + 0x5a827999 + b;
		b = (b << 13) | (b >>> 19);
		a = ((b & c) | (b & d) | (c & d)) +  words[1] + 0x5a827999 + a;
		a = (a << 3) | (a >>> 29);
		d = ((a & b) | (a & c) | (b & c)) +  words[5] + 0x5a827999 + d;
		d = (d << 5) | (d >>> 27);
		c = ((d & a) | (d & b) | (a & b)) +  words[9] + 0x5a827999 + c;
		c = (c << 9) | (c >>> 23);
		b = ((c & d) | (c & a) | (d & a)) + words[13] + 0x5a827999 + b;
		b = (b << 13) | (b >>> 19);
		a = ((b & c) | (b & d) | (c & d)) +  words[2] + 0x5a827999 + a;
		a = (a << 3) | (a >>> 29);
		d = ((a & b) | (a & c) | (b & c)) +  words[6] + 0x5a827999 + d;
		d = (d << 5) | (d >>> 27);
		c = ((d & a) | (d & b) | (a & b)) + words[10] + 0x5a827999 + c;
		c = (c << 9) | (c >>> 23);
		b = ((c & d) | (c & a) | (d & a)) + words[14] + 0x5a827999 + b;
		b = (b << 13) | (b >>> 19);
		a = ((b & c) | (b & d) | (c & d)) +  words[3] + 0x5a827999 + a;
		a = (a << 3) | (a >>> 29);
		d = ((a & b) | (a & c) | (b & c)) +  words[7] + 0x5a827999 + d;
		d = (d << 5) | (d >>> 27);
		c = ((d & a) | (d & b) | (a & b)) + words[11] + 0x5a827999 + c;
		c = (c << 9) | (c >>> 23);
		b = ((c & d) | (c & a) | (d & a)) + words[15] + 0x5a827999 + b;
		b = (b << 13) | (b >>> 19);
		// round 3
		a = (b ^ c ^ d) +  words[0] + 0x6ed9eba1 + a;
		a = (a << 3) | (a >>> 29);
		d = (a ^ b ^ c) +  words[8] + 0x6ed9eba1 + d;
		d = (d << 9) | (d >>> 23);
		c = (d ^ a ^ b) +  words[4] + 0x6ed9eba1 + c;
		c = (c << 11) | (c >>> 21);
		b = (c ^ d ^ a) + words[12] + 0x6ed9eba1 + b;
		b = (b << 15) | (b >>> 17);
		a = (b ^ c ^ d) +  words[2] + 0x6ed9eba1 + a;
		a = (a << 3) | (a >>> 29);
		d = (a ^ b ^ c) + words[10] + 0x6ed9eba1 + d;
		d = (d << 9) | (d >>> 23);
		c = (d ^ a ^ b) +  words[6] + 0x6ed9eba1 + c;
		c = (c << 11) | (c >>> 21);
		b = (c ^ d ^ a) + words[14] + 0x6ed9eba1 + b;
		b = (b << 15) | (b >>> 17);
		a = (b ^ c ^ d) +  words[1] + 0x6ed9eba1 + a;
		a = (a << 3) | (a >>> 29);
		d = (a ^ b ^ c) +  words[9] + 0x6ed9eba1 + d;
		d = (d << 9) | (d >>> 23);
		c = (d ^ a ^ b) +  words[5] + 0x6ed9eba1 + c;
		c = (c << 11) | (c >>> 21);
		b = (c ^ d ^ a) + words[13] + 0x6ed9eba1 + b;
		b = (b << 15) | (b >>> 17);
		a = (b ^ c ^ d) +  words[3] + 0x6ed9eba1 + a;
		a = (a << 3) | (a >>> 29);
		d = (a ^ b ^ c) + words[11] + 0x6ed9eba1 + d;
		d = (d << 9) | (d >>> 23);
		c = (d ^ a ^ b) +  words[7] + 0x6ed9eba1 + c;
		c = (c << 11) | (c >>> 21);
		b = (c ^ d ^ a) + words[15] + 0x6ed9eba1 + b;
		b = (b << 15) | (b >>> 17);
		// The compressed values are added to the previous chaining state (modulo 2^32) rather than
		// replacing it.
		state[0] += a;
		state[1] += b;
		state[2] += c;
		state[3] += d;
		// Clearing bufferPos here lets both update and finish refill the buffer from its start
		// after every compression.
		bufferPos = 0;
	}
}
