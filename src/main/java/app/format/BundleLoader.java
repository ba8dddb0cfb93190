/*
 * Loads a password-protected container by parsing its outer BER tree, recomputing an HMAC over the
 * first element and comparing it with the stored MAC, and only then decrypting the inner payload
 * and walking its bags. decryptPayload turns the UTF-16 password plus a purpose label into key
 * bytes. decryptAndUnwrap reads the derivation and cipher parameters, calls decryptPayload and
 * decrypts with the trailing tag split off. The password field is shared state read by
 * decryptPayload, so loadBundle sets it before any derivation. Afterwards chain comes from the
 * first certificate entry and store from the first name.
 */
package app.format;

import java.util.Vector;

/**
 * Loads certificate entries and a key store from a password-protected container.
 * <p>
 * The MAC of the container is checked with a key derived from the password,
 * then the contents are decrypted and the certificate list and key state are built.
 */
public class BundleLoader {

	/** Context built from the first certificate entry after {@link #loadBundle} returns. */
	public EncryptionContext chain;
	/** Key state filled from the first name. */
	public HandshakeState store;
	/** Password used for key derivation. */
	public String password;
	/** Ordered list of certificate entries. */
	public Vector entries;
	/** Names built from the decrypted certificate data. */
	public Vector names;

	/** Creates a loader with empty state; populate via {@link #loadBundle(byte[], String)}. */
	public BundleLoader() {
		this.entries = new Vector();
		this.names   = new Vector();
		// reading the field makes sure Environment2 is initialized
		byte[] sharedBytes = Environment2.EMPTY_BYTES;
		this.chain   = null;
		this.store   = null;
		// Until loadBundle runs, derivation sees an empty password, which toUtf16Bytes turns into
		// zero bytes, so only the purpose label feeds the key.
		this.password = "";
	}

	/**
	 * Encodes a string as UTF-16 big-endian bytes followed by two zero bytes.
	 * An empty string gives an empty array.
	 */
	public static byte[] toUtf16Bytes(String text) {
		// An empty string gets no terminator, unlike every non-empty one.
		if (text.length() <= 0) {
			return new byte[0];
		}
		// One extra char slot is left as the two-byte zero terminator, since Java zero-fills new
		// arrays; for "ab" the array has (2+1)*2 = 6 bytes: 00 61 00 62 00 00.
		byte[] result = new byte[(text.length() + 1) * 2];
		int i = 0;
		while (i != text.length()) {
			// High byte first, then low byte, so 'a' (0x0061) becomes 0x00, 0x61.
			result[i * 2]     = (byte) (text.charAt(i) >>> 8);
			result[i * 2 + 1] = (byte) text.charAt(i);
			i++;
		}
		return result;
	}

	/**
	 * Parses the container, verifies its MAC with a key derived from
	 * {@code password}, decrypts the contents and populates {@link #entries},
	 * {@link #names}, {@link #chain} and {@link #store}.
	 *
	 * @param bundleData raw container bytes
	 * @param password   password for key derivation
	 * @throws CryptoException on framing error, wrong password, or MAC mismatch
	 */
	public void loadBundle(byte[] bundleData, String password) {
		// Null or empty input returns quietly with no exception and leaves all fields as they
		// were.
		if (bundleData == null || bundleData.length == 0) {
			return;
		}
		// Must come before any call to decryptPayload, which reads this.password rather than a
		// parameter.
		this.password = password;

		BerBuffer tree = new BerBuffer(bundleData);
		tree.parseChildren();

		// The outer element needs at least the content element and the MAC data element.
		if (tree.childCount() < 2) {
			throw new CryptoException(447, StringTable.get(18202, 13, 103));
		}
		tree.getChild(0).parseChildren();
		// The content element must hold exactly an identifier and its content.
		if (tree.getChild(0).childCount() != 2) {
			throw new CryptoException(447, StringTable.get(18215, 13, 49));
		}
		Asn1Choice signedData = new Asn1Choice();
		signedData.parseAll(tree.getChild(0).getChild(0).data);

		if (!signedData.tag.oidString.equals(StringTable.get(18228, 21, 83))) {
			throw new CryptoException(StringTable.get(18249, 53, 67));
		}

		tree.getChild(0).getChild(1).parseChildren();
		// The encrypted payload is only held here; it is decrypted after the MAC check passes.
		byte[] authSafeBytes = tree.getChild(0).getChild(1).readContent();

		tree.getChild(1).parseChildren();
		// MAC data must have three children: algorithm, parameters and the stored MAC value.
		if (tree.getChild(1).childCount() != 3) {
			throw new CryptoException(447, StringTable.get(18302, 13, 55));
		}
		Asn1Choice macInfo    = new Asn1Choice();
		Asn1Choice macParams  = new Asn1Choice();

		macInfo.parseAll(tree.getChild(1).getChild(0).data);
		String macAlgName = macInfo.tag.oidString;

		macParams.parseAll(tree.getChild(1).getChild(1).data);

		tree.getChild(1).getChild(2).parseChildren();
		byte[] expectedMac = tree.getChild(1).getChild(2).readContent();
		// the MAC is computed over the raw first element
		byte[] macInput = tree.getChild(0).data;

		Asn1Choice macAlgBlock = new Asn1Choice();
		// Only one key-derivation scheme is accepted for the MAC parameters.
		if (!macParams.tag.oidString.equals(StringTable.get(18668, 21, 5))) {
			throw new CryptoException(StringTable.get(18689, 38, 125));
		}

		BerBuffer paramBuf = new BerBuffer(macParams.content.toBytes());
		paramBuf.resolveAll();
		byte[] macSalt   = paramBuf.getChild(0).readContent();
		int    macIters  = paramBuf.getChild(1).readByteArray();

		int keyBits = 0;
		// Three children mean salt, iterations and PRF algorithm with keyBits left 0; four put an
		// explicit key length at index 2 and move the algorithm to index 3.
		if (paramBuf.childCount() == 3) {

			macAlgBlock.parseAll(paramBuf.getChild(2).data);
			keyBits = 0;
		} else if (paramBuf.childCount() == 4) {

			keyBits = paramBuf.getChild(2).readByteArray();
			macAlgBlock.parseAll(paramBuf.getChild(3).data);
		}

		byte[] computedMac;
		// Any failure in the algorithm check, derivation or HMAC discards its exception and leaves
		// computedMac null going into the comparison.
		try {
			if (!macAlgName.equals(StringTable.get(18727, 19, 29))) {
				throw new CryptoException(StringTable.get(18746, 16, 79) + macAlgName + StringTable.get(18762, 19, 13));
			}
			BinaryValue hmac = CryptoUtils.getBinaryValue(StringTable.get(18781, 10, 105));
			// The MAC key is derived with its own fixed purpose label, so it differs from the
			// decryption keys made from the same password.
			byte[] macKey = decryptPayload(StringTable.get(18791, 15, 3), macSalt, macIters, keyBits, macAlgBlock.tag.oidString);
			hmac.setValue(macKey);
			computedMac = hmac.transformAll(macInput);
		} catch (Exception e) { computedMac = null; }

		if (!ByteUtil.bytesEqual(expectedMac, computedMac)) {
			throw new CryptoException(StringTable.get(18315, 49, 38));
		}

		// Decryption happens only after the MAC matched, using the content identifier's
		// parameters.
		byte[] authSafeData = decryptAndUnwrap(authSafeBytes, StringTable.get(18364, 16, 119), signedData.content);
		if (authSafeData == null) {
			throw new CryptoException(StringTable.get(18380, 17, 27));
		}

		BerBuffer authSafe = new BerBuffer(authSafeData);
		authSafe.parseChildren();
		// These fields are read and their values dropped; child 1 is never read.
		authSafe.getChild(0).readByteArray();
		ByteUtil.bytesToRawString(authSafe.getChild(2).readContent());
		ByteUtil.bytesToRawString(authSafe.getChild(3).readContent());

		authSafe.getChild(4).parseChildren();

		int bagIdx = 0;
		while (bagIdx < authSafe.getChild(4).childCount()) {
			authSafe.getChild(4).getChild(bagIdx).parseChildren();
			BerBuffer bag = authSafe.getChild(4).getChild(bagIdx);

			// The bag type selects the branch below; any type other than 1 to 4 aborts the load.
			int bagType = bag.getChild(0).readByteArray();

			ByteUtil.bytesToStringNoNull(bag.getChild(1).readContent());
			ByteUtil.bytesToRawString(bag.getChild(2).readContent());
			ByteUtil.bytesToRawString(bag.getChild(3).readContent());

			byte[] bagValue = bag.getChild(4).readContent();

			// The sixth child is optional and read only when present.
			if (bag.childCount() == 6) {
				ByteUtil.bytesToStringNoNull(bag.getChild(5).readContent());
			}

			// Types 1 and 3 decrypt key data into a ContextSequence, store its rebuilt block as a
			// name string, then add every element of child 1 as a certificate entry in order.
			if (bagType == 1 || bagType == 3) {

				BerBuffer keyBag = new BerBuffer(bagValue);
				keyBag.parseChildren();
				keyBag.getChild(0).parseChildren();
				BerBuffer keyBagEnc = keyBag.getChild(0);
				Asn1Choice keyEncAlg = new Asn1Choice();
				keyEncAlg.parseAll(keyBagEnc.getChild(0).data);
				if (!keyEncAlg.tag.oidString.equals(StringTable.get(18561, 21, 9))) {
					throw new CryptoException(StringTable.get(18582, 53, 118));
				}

				byte[] encCert = keyBagEnc.getChild(1).readContent();
				byte[] pkcs7Data = decryptAndUnwrap(encCert, StringTable.get(18635, 22, 67), keyEncAlg.content);

				ContextSequence cInfo = new ContextSequence();
				cInfo.parseAll(pkcs7Data);

				String numStr = cInfo.serialNumber.tag.oidString;

				byte[] certBytes = ByteUtil.buildKeyBlock(cInfo.toBytes(), StringTable.get(18657, 11, 91));
				String certStr = ByteUtil.bytesToString(certBytes);
				this.names.add(certStr);

				keyBag.getChild(1).parseChildren();
				int ci = 0;
				while (ci < keyBag.getChild(1).childCount()) {
					TlvReader certBlock = new AsnSequenceParser();
					certBlock.parseAll(keyBag.getChild(1).getChild(ci).data);
					this.entries.add(certBlock);
					ci++;
				}
			} else if (bagType == 2 || bagType == 4) {

				// Types 2 and 4 decrypt a key structure and read its first two fields without
				// keeping them.
				byte[] encryptedKey = bagValue;

				BerBuffer keyEncBuf = new BerBuffer(encryptedKey);
				keyEncBuf.parseChildren();
				Asn1Choice keyEncData = new Asn1Choice();
				keyEncData.parseAll(keyEncBuf.getChild(0).data);
				if (!keyEncData.tag.oidString.equals(StringTable.get(18466, 21, 3))) {
					throw new CryptoException(StringTable.get(18487, 53, 23));
				}

				byte[] encKeyBytes = keyEncBuf.getChild(1).readContent();
				byte[] plainKeyDer = decryptAndUnwrap(encKeyBytes, StringTable.get(18540, 21, 41), keyEncData.content);

				BerBuffer privKeyBuf = new BerBuffer(plainKeyDer);
				privKeyBuf.resolveAll();
				privKeyBuf.getChild(0).readOid();
				privKeyBuf.getChild(1).readContent();
			} else {
				throw new CryptoException(StringTable.get(18402, 64, 94));
			}
			bagIdx++;
		}

		// Entries are only added in the type 1 or 3 branch, which always adds a name first, so a
		// non-null chain guarantees names.get(0) below exists.
		if (this.entries.size() == 0) {
			this.chain = null;
		} else {
			this.chain = new EncryptionContext((AsnSequenceParser) this.entries.get(0));
		}
		if (this.chain == null) {
			throw new CryptoException(StringTable.get(18397, 5, 77));
		}

		this.store = new HandshakeState();
		CertUtil.parseKeyInto(this.store, (String) this.names.get(0));
	}

	/**
	 * Derives key bytes from {@code password} and {@code purpose}; the
	 * derivation is chosen by {@code algoName}. Returns null for an unknown
	 * algorithm or on failure.
	 */
	public final byte[] decryptPayload(String purpose, byte[] salt, int iterations, int keyBits, String algoName) {
		// Password bytes come first, then purpose bytes, each with its own terminator; password
		// "pw" (6 bytes) and a 3-char purpose (8 bytes) give 14 combined bytes.
		byte[] pwBytes = toUtf16Bytes(this.password);
		byte[] purposeBytes = toUtf16Bytes(purpose);
		byte[] combined = new byte[pwBytes.length + purposeBytes.length];
		System.arraycopy(pwBytes, 0, combined, 0, pwBytes.length);
		System.arraycopy(purposeBytes, 0, combined, pwBytes.length, purposeBytes.length);
		// Two algorithm names are recognised, each selecting a different hash for PBKDF2; any
		// other name yields null.
		if (algoName.equals(StringTable.get(18857, 19, 50))) {
			try {
				// Failures inside derivation are swallowed and reported as a null result.
				byte[] result = CryptoUtils.deriveKeyPbkdf2Bytes(iterations, StringTable.get(18876, 10, 13), combined, salt, keyBits);
				return result;
			} catch (Exception e) { return null; }
		}
		if (algoName.equals(StringTable.get(18886, 23, 72))) {
			try {
				byte[] result = CryptoUtils.deriveKeyPbkdf2Bytes(iterations, StringTable.get(18909, 12, 82), combined, salt, keyBits);
				return result;
			} catch (Exception e) { return null; }
		}
		return null;
	}

	/**
	 * Reads the key-derivation and cipher parameters from {@code domain} and
	 * decrypts {@code data}, using {@code purpose} as the key-derivation label.
	 * The last bytes of {@code data} are the authentication tag. Returns null on failure.
	 */
	public final byte[] decryptAndUnwrap(byte[] data, String purpose, TlvReader domain) {
		byte[]      kdfSalt = null;
		Asn1Choice  algoInfo = new Asn1Choice();
		int         iters   = 0;
		// Defaults used when the parameters do not override them: 32 for the key length and 12 for
		// the tag length.
		int         keyBits = 32;
		int         keyIv   = 12;
		byte[]      encIv   = null;

		BerBuffer paramBuf = new BerBuffer(domain.toBytes());
		paramBuf.resolveAll();
		// When the first OID does not match, salt stays null, iterations 0 and algoInfo unparsed,
		// and all of them are still passed to decryptPayload.
		if (paramBuf.getChild(0).getChild(0).readOid().equals(StringTable.get(18806, 21, 41))) {
			kdfSalt = paramBuf.getChild(0).getChild(1).getChild(0).readContent();
			iters   = paramBuf.getChild(0).getChild(1).getChild(1).readByteArray();
			if (paramBuf.getChild(0).getChild(1).childCount() == 3) {
				algoInfo.parseAll(paramBuf.getChild(0).getChild(1).getChild(2).data);
				keyBits = 32;
			} else if (paramBuf.getChild(0).getChild(1).childCount() == 4) {
				keyBits = paramBuf.getChild(0).getChild(1).getChild(2).readByteArray();
				algoInfo.parseAll(paramBuf.getChild(0).getChild(1).getChild(3).data);
			}
		}
		// Reads the nonce and the tag length; otherwise the nonce is null and the tag length stays
		// 12.
		if (paramBuf.getChild(1).getChild(0).readOid().equals(StringTable.get(18827, 23, 51))) {
			encIv = paramBuf.getChild(1).getChild(1).getChild(0).readContent();
			keyIv = paramBuf.getChild(1).getChild(1).getChild(1).readByteArray();
		} else {
			keyIv = 12;
			encIv = null;
		}
		byte[] decKey = decryptPayload(purpose, kdfSalt, iters, keyBits, algoInfo.tag.oidString);
		try {
			AbstractCipherFactory cipher = (AbstractCipherFactory) CryptoUtils.parseKey(StringTable.get(18850, 7, 18));
			// The size is given in bits, so a 12-byte tag sets 96.
			cipher.setSize(keyIv * 8);
			byte[] rawData = new byte[keyIv];
			// The tag is the last keyIv bytes; with 100 bytes of data and keyIv 16 it is bytes 84
			// to 99. Data shorter than keyIv makes arraycopy throw, which yields null.
			System.arraycopy(data, data.length - keyIv, rawData, 0, keyIv);
			InitVectorCipher fin = cipher.buildCipherWithIv(decKey, encIv, null, rawData);
			// Only the bytes before the tag are passed in as ciphertext.
			byte[] result = fin.finish(data, 0, data.length - keyIv);
			return result;
		} catch (Exception e) { return null; }
	}
}
