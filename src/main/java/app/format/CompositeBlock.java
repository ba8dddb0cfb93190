/*
 * Reads and writes a SEQUENCE (tag 48) holding a DigestVariant followed by an Int32Node.
 */
package app.format;

public class CompositeBlock extends TlvReader {

	public DigestVariant header;
	public Int32Node body;
	public CompositeBlock() {
		header = new DigestVariant();
		body = new Int32Node();
		expectedTag = 48;
	}
	@Override
	public int readContent(byte[] data, int position) {
		// Each child is parsed only after the one before reports done; otherwise the position
		// reached so far is returned.
		int current = position;
		current = header.parse(data, current);
		if (header.done) {
			current = body.parse(data, current);
			if (body.done)
				current = readEndOfContents(data, current);
		}
		return current;
	}
	@Override
	public void encodeTo(BerBuffer m) {
		// The children are encoded into a separate buffer so their whole content can be wrapped
		// under the sequence tag.
		BerBuffer m2 = new BerBuffer();

		header.encodeTo(m2);
		body.encodeTo(m2);
		m2.tagNumber = expectedTag;
		m.writeEncoded(m2.encode());

	}

}
