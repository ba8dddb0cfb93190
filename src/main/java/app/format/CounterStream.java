/*
 * Reads and writes the window size increment carried by a WINDOW_UPDATE frame.
 */
package app.format;

/**
 * HTTP/2 WINDOW_UPDATE frame (type 8, RFC 7540 section 6.9): a 31-bit window size increment.
 */
public class CounterStream extends FrameRecord {
	public int counter = 0;

	@Override
	public void parse(byte[] data) {
		super.parse(data);
		// A payload shorter than 4 bytes keeps the previous counter. The reserved top bit is
		// always cleared.
		if (size >= 4)
			counter = readBigEndian(payload, 0, 4) & 0x7FFFFFFF;
	}

	@Override
	public byte[] serialize() {
		versionMajor = 8;
		payload = new byte[] {(byte) ((counter >>> 24) & 0x7F), (byte) (counter >>> 16),
			(byte) (counter >>> 8), (byte) counter};
		return super.serialize();
	}
}
