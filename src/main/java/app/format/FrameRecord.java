/*
 * Converts between the raw bytes of one HTTP/2 frame and its header fields plus payload: parse
 * fills the fields from a byte array, and serialize rebuilds the bytes from them.
 */
package app.format;

/**
 * HTTP/2 frame (RFC 7540 section 4.1): a 9-byte header (24-bit payload length, type, flags,
 * 31-bit stream id) followed by the payload. Subclasses read and write the payload.
 */
public class FrameRecord {
	public byte[] payload = new byte[0];
	/** Payload length. */
	public int size = 0;
	/** Frame type. */
	public int versionMajor = 0;
	/** Frame flags. */
	public int versionMinor = 0;
	public int streamId = 0;

	public void parse(byte[] data) {
		if (data == null || data.length < 9)
			throw new CryptoException(1, "HTTP/2 frame shorter than its 9-byte header");
		size = readBigEndian(data, 0, 3);
		versionMajor = data[3] & 0xFF;
		versionMinor = data[4] & 0xFF;
		// The reserved top bit of the 4-byte stream id is dropped; e.g. bytes 80 00 00 03 give
		// stream 3.
		streamId = readBigEndian(data, 5, 4) & 0x7FFFFFFF;
		// Bytes past 9 + size are ignored, so only the first frame of a longer array is read.
		if (data.length - 9 < size)
			throw new CryptoException(1, "HTTP/2 frame payload shorter than its length field");
		payload = new byte[size];
		System.arraycopy(data, 9, payload, 0, size);
	}

	public byte[] serialize() {
		if (payload == null)
			payload = new byte[0];
		// size is always recomputed from payload, so a size set by hand is overwritten.
		size = payload.length;
		byte[] out = new byte[9 + size];
		out[0] = (byte) (size >>> 16);
		out[1] = (byte) (size >>> 8);
		out[2] = (byte) size;
		out[3] = (byte) versionMajor;
		out[4] = (byte) versionMinor;
		// The 0x7F mask clears the reserved bit again on output.
		out[5] = (byte) ((streamId >>> 24) & 0x7F);
		out[6] = (byte) (streamId >>> 16);
		out[7] = (byte) (streamId >>> 8);
		out[8] = (byte) streamId;
		System.arraycopy(payload, 0, out, 9, size);
		return out;
	}

	/** Reads length bytes at offset as an unsigned big-endian number. */
	public static int readBigEndian(byte[] data, int offset, int length) {
		int value = 0;
		for (int i = 0; i < length; i++)
			value = (value << 8) | (data[offset + i] & 0xFF);
		return value;
	}
}
