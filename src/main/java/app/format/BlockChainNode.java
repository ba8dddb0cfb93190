/*
 * Holds three integer fields that are read and written in a fixed order. encodeTo writes each
 * field's value under its own tag into a temporary buffer, then wraps that buffer with this node's
 * tag. readContent parses the fields in turn, each one starting where the previous one ended.
 */
package app.format;

public class BlockChainNode extends TlvReader {
	public Asn1Integer first = new Asn1Integer();
	public Asn1Integer second = new Asn1Integer();
	public Asn1Integer third = new Asn1Integer();
	public BlockChainNode() {
		expectedTag=(16+32);
	}
	@Override
	public void encodeTo(BerBuffer buf) {
		BerBuffer sub=new BerBuffer();
		sub.writeLengthPrefixed(first.value3, first.expectedTag);
		sub.writeLengthPrefixed(second.value3, second.expectedTag);
		sub.writeLengthPrefixed(third.value3, third.expectedTag);
        sub.tagNumber=expectedTag;
		buf.writeEncoded(sub.encode());
	}
	@Override
	public int readContent(byte[] buffer, int pos) {
		int ret= first.parse(buffer, pos);
		// If a field is incomplete, the position reached so far is returned at once and the later
		// fields are not parsed.
		if (!first.done) return ret;
		ret= second.parse(buffer, ret);
		if (!second.done) return ret;
		ret= third.parse(buffer, ret);
		if (!third.done) return ret;
		return readEndOfContents(buffer, ret);
	}
}
