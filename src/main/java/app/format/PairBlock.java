/*
 * A SEQUENCE (tag 48) of two DateField values, parsed in order and written back with the tag each
 * was read under.
 */
package app.format;

public class PairBlock extends TlvReader {

	public DateField first;
	public DateField second;
	public PairBlock() {
		first = new DateField();
		second = new DateField();
		expectedTag = 48;
	}
	@Override
	public int readContent(byte[] data, int position) {
		int current = position;
		current = first.parse(data, current);
		if (first.done) {
			current = second.parse(data, current);
			if (second.done)
				current = readEndOfContents(data, current);
		}
		return current;
	}
	@Override
	public void encodeTo(BerBuffer m) {
		BerBuffer m2 = new BerBuffer();

		// Values are written directly with each field's expectedTag, so a value read under tag 24
		// stays 24 on output.
		m2.writeRaw(ByteUtil.toBytes(first.value2), first.expectedTag);
		m2.writeRaw(ByteUtil.toBytes(second.value2), second.expectedTag);
		m2.tagNumber = expectedTag;
		m.writeEncoded(m2.encode());

	}

}
