/*
 * Pairs an AsnSequenceParser with a HandshakeState, which is loaded from the parsed key info. The
 * parser is either supplied ready-made or built by parsing raw bytes.
 */
package app.format;

public class EncryptionContext {
	public AsnSequenceParser cipher = null;
	public HandshakeState context = null;

	public EncryptionContext(AsnSequenceParser cipher) {
		this.cipher = cipher;
		this.context = new HandshakeState();
		CertUtil.loadFromKeyInfo(this.context, this.cipher.sequenceParser.tbs.tag6Parser);
	}

	public EncryptionContext(byte[] encoded) {
		this.cipher = new AsnSequenceParser();
		this.context = new HandshakeState();
		this.cipher.parseAll(encoded);
		CertUtil.loadFromKeyInfo(this.context, this.cipher.sequenceParser.tbs.tag6Parser);
	}
}
