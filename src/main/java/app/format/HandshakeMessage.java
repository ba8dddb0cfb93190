/*
 * Encodes a handshake message as one SEQUENCE holding a signature flag, the account as an object
 * identifier, the key bytes inside a constructed tag 4, and the signature under tag 0x81 when one
 * is present.
 */
package app.format;

/**
 * TLV message that carries an account identifier, key bytes and an
 * optional signature.
 */
public class HandshakeMessage extends TlvReader {

	/** Account identifier. */
	public String account;
	/** Key bytes written as a raw field with tag 4. */
	public byte[] sessionKey;
	/** Optional signature bytes; written only when non-empty. */
	public byte[] signature;

	/** Expected outermost tag: SEQUENCE. */
	public HandshakeMessage() {
		expectedTag = 0x30;
	}

	/** Encodes this message and writes it into buf. */
	@Override
	public void encodeTo(BerBuffer buf) {
		// A flag of 1 or 0 is written first so a reader knows whether the trailing signature
		// follows.
		int hasSig = (signature != null && signature.length > 0) ? 1 : 0;
		BerBuffer box = new BerBuffer();
		box.beginSequence();
		box.writeLengthByte(hasSig);
		box.beginSequence();
		box.writeObjectId(account);
		box.endSequence();
		box.beginConstructed(4);
		box.writeRaw(sessionKey, 4);
		box.endSequenceCall();
		if (hasSig != 0) {
			// A null or empty signature is never written, matching the flag written above.
			box.writeRaw(signature, 0x81);
		}
		box.endSequence();
		// The message is built in its own buffer and appended to buf as one encoded element.
		buf.writeEncoded(box.encode());
	}
}
