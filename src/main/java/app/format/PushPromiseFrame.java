/*
 * Completes a received PUSH_PROMISE after the base FrameRecord parse has filled payload, size and
 * flags. The header entries are decoded with the shared FrameHandler context and stored in
 * entries.
 */
package app.format;

import java.util.Vector;

/**
 * HTTP/2 PUSH_PROMISE frame (type 5, RFC 7540 section 6.6): optional padding, the promised
 * stream id and an HPACK header block.
 */
public class PushPromiseFrame extends FrameRecord {
	public FrameHandler context;
	public int padLength = 0;
	public int promisedStreamId = 0;
	public Vector entries = new Vector();

	public PushPromiseFrame(FrameHandler context) {
		this.context = context;
	}

	@Override
	public void parse(byte[] data) {
		super.parse(data);
		DerReader reader = new DerReader(payload);
		// Bit 8 of versionMinor is the PADDED flag. When it is set, a pad-length byte comes first,
		// and a pad that would fill the whole frame is rejected.
		if ((versionMinor & 8) == 8) {
			padLength = reader.readByte() & 0xFF;
			if (padLength >= size)
				throw new CryptoException(1, "PUSH_PROMISE padding exceeds the frame length");
		}
		// The top bit of the promised stream id is reserved and is masked off.
		promisedStreamId = reader.readInt() & 0x7FFFFFFF;
		byte[] block = reader.readRemaining();
		// Trailing pad bytes are excluded from decoding: with padLength 3 and 12 bytes left, only
		// the first 9 are decoded.
		entries = HpackHeaderFrame.decodeHeaders(block, 0, block.length - padLength, context);
	}
}
