/*
 * A SEQUENCE OF (tag 48) whose elements are decoded as MessageDecoder objects.
 */
package app.format;

public class ItemListBlock extends SequenceOf {
	
	public ItemListBlock() {
		expectedTag = 48;
	}
	@Override
	public TlvReader newElement() {
		return new MessageDecoder();
	}
	@Override
	public void encodeTo(BerBuffer m) {
		BerBuffer m2 = new BerBuffer();
		// Only MessageDecoder elements can be encoded; any other element raises CryptoException
		// 222.
		for (int i = 0; i < elements.size(); i++) {
			if (elements.get(i) instanceof MessageDecoder)
				((MessageDecoder)elements.get(i)).encodeTo(m2);
			else 
				throw new CryptoException(222, IntTripleFormatter.formatTriple09(38, 38, 68));
		}
		m2.tagNumber = expectedTag;
		m.writeEncoded(m2.encode());
	}

}
