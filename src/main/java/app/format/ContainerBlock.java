/*
 * A SEQUENCE OF (tag 48) whose elements are decoded as ChainedDecoder objects.
 */
package app.format;

public class ContainerBlock extends SequenceOf {
	public ContainerBlock() {
		expectedTag = 48;
	}
	@Override
	public TlvReader newElement() {
		return new ChainedDecoder();
	}
	@Override
	public void encodeTo(BerBuffer m) {
		BerBuffer m2 = new BerBuffer();
		// Only ChainedDecoder elements can be encoded; any other element raises CryptoException
		// 222.
		for (int i = 0; i < elements.size(); i++) {
			if (elements.get(i) instanceof ChainedDecoder)
				((ChainedDecoder)elements.get(i)).encodeTo(m2);
			else 
				throw new CryptoException(222, IntTripleFormatter.formatTriple09(0, 38, 15));
		}
		m2.tagNumber = expectedTag;
		m.writeEncoded(m2.encode());

	}

}
