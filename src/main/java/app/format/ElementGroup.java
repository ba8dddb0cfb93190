/*
 * Encodes a sequence that must contain only ProtocolPacket elements into a scratch buffer, then
 * writes it to the caller's buffer tagged with expectedTag.
 */
package app.format;

/**
 * A sequence whose elements must all be {@code ProtocolPacket}s.
 */
public class ElementGroup extends SequenceOf
{
	public ElementGroup()
	{
		expectedTag = 49;
	}

	@Override
	public void encodeTo(BerBuffer br)
	{
		BerBuffer b2 = new BerBuffer();
		int i = 0;
		while (i < elements.size()) {
			if (! (elements.get(i) instanceof ProtocolPacket))
				throw new CryptoException(222, ConfigLoader.formatTriple06(261, 37, 26));
			((ProtocolPacket) elements.get(i)).encodeTo(b2);
			i++;
		}
		// Set after the loop so the children's encodings are complete before the outer tag wraps
		// them.
		b2.tagNumber = expectedTag;
		br.writeEncoded(b2.encode());
	}

	@Override
	public TlvReader newElement()
	{
		return new ProtocolPacket();
	}
}
