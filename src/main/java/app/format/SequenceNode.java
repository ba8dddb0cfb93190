/*
 * Encodes a BER SEQUENCE (tag 48) whose elements must all be Asn1SetOfValues, the type newElement
 * also creates when decoding.
 */
package app.format;

public class SequenceNode extends SequenceOf {

	public SequenceNode() {
		expectedTag = 48;
	}

	@Override
	public void encodeTo(BerBuffer output) {
		BerBuffer asn1 = new BerBuffer();
		for (int i = 0; i < elements.size(); i++) {
			Object item = elements.get(i);
			// A wrong element type aborts before anything reaches output.
			if(!(item instanceof Asn1SetOfValues)) {
				throw new CryptoException(222, IntTripleFormatter.formatTriple06(129, 37, 66));
			}
			((Asn1SetOfValues) elements.get(i)).encodeTo(asn1);
		}
		asn1.tagNumber = expectedTag;
		output.writeEncoded(asn1.encode());
	}

	@Override
	public TlvReader newElement() {
		return new Asn1SetOfValues();
	}
}
