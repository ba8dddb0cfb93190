/*
 * PING frame on top of FrameRecord. parse exposes the payload as pendingBytes, and serialize sets
 * versionMajor to 6 and streamId to 0 before encoding pendingBytes as the payload.
 */
package app.format;

/**
 * HTTP/2 PING frame (type 6, RFC 7540 section 6.7): 8 opaque bytes, flag 1 is ACK.
 */
public class ByteBlockCodec extends FrameRecord {
	public byte[] pendingBytes = new byte[8];

	@Override
	public void parse(byte[] data) {
		super.parse(data);
		pendingBytes = payload;
	}

	@Override
	public byte[] serialize() {
		versionMajor = 6;
		streamId = 0;
		payload = pendingBytes;
		return super.serialize();
	}
}
