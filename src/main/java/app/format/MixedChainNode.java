/*
 * Structure of three parts in fixed order: a CipherVariant whose raw value is written under its
 * own tag, then a HeaderBlock and a ChainedDecoder that encode themselves. Parsing stops at the
 * first part left incomplete.
 */
package app.format;

public class MixedChainNode extends TlvReader {
	public CipherVariant prefix = new CipherVariant();
	public HeaderBlock body = new HeaderBlock();
	public ChainedDecoder trailer = new ChainedDecoder();
	public MixedChainNode() {
		expectedTag=(16+32);

		// Replaces the field's default instance with one built from a null argument.
		trailer = new ChainedDecoder(null);
	}
	@Override
	public void encodeTo(BerBuffer buf) {
		BerBuffer sub= new BerBuffer();
		sub.writeLengthPrefixed(prefix.value3,prefix.expectedTag);
		body.encodeTo(sub);
		trailer.encodeTo(sub);
		sub.tagNumber=expectedTag;
		buf.writeEncoded(sub.encode());
	}
	@Override
	public int readContent(byte[] buffer, int pos) {
	int ret=prefix.parse(buffer, pos);
		if (!prefix.done) return ret;
	ret=body.parse(buffer, ret);
		if (!body.done) return ret;
	ret=trailer.parse(buffer, ret);
		if (!trailer.done) return ret;
	return readEndOfContents(buffer, ret);
	}
}
