package app.format;

/**
 * Adds padding support to FrameRecord.
 * When flag 8 is set, the payload is prefixed by a single byte giving
 * the length of the padding, and that many zero bytes follow the payload.
 */
public class BlockElement extends FrameRecord
{
	public int padLength = 0;
	public byte[] payload2 = null;

	@Override
	public void parse(byte[] data)
	{
		super.parse(data);
		DerReader cc = new DerReader(payload);
		int n = size;
		// The padding flag means the first payload byte gives the pad count, and that many bytes
		// are dropped from the end.
		if ((versionMinor & 8) == 8) {
			padLength = cc.readByte() & 0xff;
			n--;
			n -= padLength;
			if (padLength >= size)
				throw new CryptoException(1, IntFormatter.formatTriple4(24, 50, 54) + padLength + IntFormatter.formatTriple4(74, 19, 25) + n + ".");
		}
		payload2 = cc.readBytes(n);
	}

	@Override
	public byte[] serialize()
	{
		DerReader cc = new DerReader();
		if (padLength > 0) {
			cc.writeByte((byte) padLength);
			versionMinor |= 8;
		} else {
			versionMinor &= ~8;
		}
		cc.writeBytes(payload2);
		if (padLength > 0)
			cc.writeBytes(new byte[padLength]);
		// serialize() always resets versionMajor to 0 and sets flag 8 only when padLength is
		// positive, and clears it otherwise.
		versionMajor = 0;
		payload = cc.toByteArray();
		return super.serialize();
	}

	public boolean isFlagged()
	{
		return (versionMinor & 1) == 1;
	}
}
