/*
 * Sequence of generic TlvReader elements under tag 16+32+1. Each element encodes into one
 * temporary buffer, and that buffer is written as a single wrapped value.
 */
package app.format;

public class SequenceNode2 extends SequenceOf {

	@Override
	public TlvReader newElement() {
		return new TlvReader();
	}

	public SequenceNode2() {
		expectedTag = 16 + 32 + 1;
	}

	@Override
	public void encodeTo(BerBuffer buffer) {
		BerBuffer sub = new BerBuffer();
		for (int i = 0; i < elements.size(); i++) {
			Object el = elements.get(i);
			// Any element that is not a TlvReader aborts encoding with CryptoException.
			if (el instanceof TlvReader) {
				((TlvReader) el).encodeTo(sub);
			} else {
				throw new CryptoException(222, IntTripleFormatter.formatTriple06(0, 46, 15));
			}
		}
		sub.tagNumber = expectedTag;
		buffer.writeEncoded(sub.encode());
	}

}
