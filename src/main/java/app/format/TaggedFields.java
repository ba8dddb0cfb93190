/*
 * Reads and writes the six known SETTINGS as six int fields. parse walks the payload in 6-byte
 * entries. serialize rebuilds the payload from the fields that are not -1, then lets the base
 * class frame it.
 */
package app.format;

/**
 * HTTP/2 SETTINGS frame (type 4, RFC 7540 section 6.5): identifier/value pairs for settings
 * 1 to 6 (header table size, enable push, max concurrent streams, initial window size, max frame
 * size, max header list size); -1 means absent. Flag 1 is ACK.
 */
public class TaggedFields extends FrameRecord {
	public int firstValue = -1;
	public int secondValue = -1;
	public int thirdValue = -1;
	public int fourthValue = -1;
	public int fifthValue = -1;
	public int sixthValue = -1;

	@Override
	public void parse(byte[] data) {
		super.parse(data);
		// A length not divisible by 6 is rejected before anything is read. A later entry for the
		// same id overwrites an earlier one.
		if (size % 6 != 0)
			throw new CryptoException(6, "SETTINGS frame length is not a multiple of 6: " + size);
		for (int pos = 0; pos + 6 <= size; pos += 6) {
			int id = readBigEndian(payload, pos, 2);
			int value = readBigEndian(payload, pos + 2, 4);
			switch (id) {
				case 1: firstValue = value; break;
				case 2: secondValue = value; break;
				case 3: thirdValue = value; break;
				case 4: fourthValue = value; break;
				case 5: fifthValue = value; break;
				case 6: sixthValue = value; break;
				default: break; // unknown settings are ignored
			}
		}
	}

	@Override
	public byte[] serialize() {
		// Entries are written in id order 1-6, each as a 2-byte id followed by the value
		// big-endian, e.g. fourthValue 65535 becomes 00 04 00 00 FF FF. With every field at -1 the
		// payload is empty.
		int[] values = {firstValue, secondValue, thirdValue, fourthValue, fifthValue, sixthValue};
		int count = 0;
		for (int i = 0; i < values.length; i++)
			if (values[i] != -1)
				count++;
		payload = new byte[6 * count];
		int pos = 0;
		for (int i = 0; i < values.length; i++) {
			if (values[i] != -1) {
				payload[pos] = 0;
				payload[pos + 1] = (byte) (i + 1);
				for (int k = 0; k < 4; k++)
					payload[pos + 2 + k] = (byte) (values[i] >>> (24 - 8 * k));
				pos += 6;
			}
		}
		// Type 4 and stream 0 are always set here; the flags are left unchanged.
		versionMajor = 4;
		streamId = 0;
		return super.serialize();
	}
}
