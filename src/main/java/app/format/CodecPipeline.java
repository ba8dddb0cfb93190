/*
 * Encodes and parses a BER SEQUENCE (tag 0x30) holding an OID header, a body and a trailer, in
 * that order. encodeTo builds the three parts in a scratch buffer and wraps them under the
 * sequence tag. readContent parses them in turn and returns early with the position reached as
 * soon as one part is not done.
 */
package app.format;

/** Sequence of an OID label, a body and a tagged trailer. */
public class CodecPipeline extends TlvReader {
	public OidLabel header;
	public Leaf body;
	public BerConstructedString trailer;
	/* BEGIN METHODS */
	public CodecPipeline() {
		header = new OidLabel();
		body = new Leaf();
		expectedTag = 0x30;
		trailer = new BerConstructedString();
		trailer.expectedTag = 0x80;
	}

	public CodecPipeline(ParamsSource p) {
		header = new OidLabel();
		body = new Leaf();
		expectedTag = 0x30;
		trailer = new BerConstructedString(p);
		trailer.expectedTag = 0xA0;
	}

	@Override
	public void encodeTo(BerBuffer buf) {
		BerBuffer raw = new BerBuffer();
		raw.writeOid(header.oidString);
		body.encodeTo(raw);
		trailer.encodeTo(raw);
		raw.tagNumber = expectedTag;
		buf.writeEncoded(raw.encode());
	}

	@Override
	public int readContent(byte[] data, int pos) {
		pos = header.parse(data, pos);
		if (!header.done) {
			return pos;
		}
		pos = body.parse(data, pos);
		if (!body.done) {
			return pos;
		}
		pos = trailer.parse(data, pos);
		if (!trailer.done) {
			return pos;
		}
		return readEndOfContents(data, pos);
	}
	/* END METHODS */
}
