/*
 * Loads keys and certificates from many numbered store formats and answers key-store lookups over
 * them. setKeyEntry is the entry point. It chooses a parse path by store type, appends an
 * AliasRecord for each certificate to the shared entries vector, and sets keyParams for any key it
 * finds. Lookups such as findEntry, getEntries, getPublicKey and encryptString scan entries by
 * alias, substring or encoded bytes. findEntry also stores the chosen certificate in
 * selectedCertificate, which getCertificate parses later, so getCertificate returns null until a
 * lookup has set it. collectChain follows issuer names through entries and keeps only issuers
 * whose signature verifies.
 */
package app.format;

import java.math.BigInteger;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;

/**
 * Implementation for a Java keystore.
 */
public class PemKeyStore extends Environment2 implements KeyStoreAccess {

	// key parameters
	public KeyParams keyParams = null;
	/**
	 * Passed to every CertUtil.createKeyParams call in this class, including those made through
	 * readKey and collectEntries; empty by default.
	 */
	public String providerName = "";
	// list of certificate records
	public Vector entries = new Vector();
	/**
	 * Set by findEntry to the subject name of the matched record and copied into the BlockInfo it
	 * returns.
	 */
	public String currentAlias = "";
	/**
	 * Store type given to the last setKeyEntry call; nothing in this class reads it back.
	 */
	public int storeType = 0;
	// target selector
	public TargetSelector targetSelector = null;
	/**
	 * Key-side data kept by some load paths; when non-empty, findEntry describes this data instead
	 * of any matched certificate record.
	 */
	public byte[] certificateData;
	/**
	 * Encoded certificate of the last findEntry result, parsed on demand by getCertificate.
	 */
	public byte[] selectedCertificate;
	/**
	 * Store password; setKeyEntry replaces it before parsing, and readKey and the file readers
	 * receive it from there.
	 */
	public String password;
	/**
	 * Attribute table, replaced by the type 18/19 load path and by findEntry when a target
	 * selector is present.
	 */
	public Hashtable attributes;
	public static final String NAME = StringPool.get(0, 14, 21);

	/**
	 * Instantiates an object.
	 */
	public PemKeyStore() {
		super(new Object());
		// Both certificate byte fields start as EMPTY_BYTES rather than null, so the later checks
		// treat a zero length as "nothing loaded".
		byte[] emptyBytes = EMPTY_BYTES;
		this.password = "";
		this.certificateData = emptyBytes;
		this.selectedCertificate = emptyBytes;
		this.attributes = new Hashtable();
		this.targetSelector = null;
	}

	/**
	 * Parses DER bytes into a sequence parser, whose nested sequenceParser.tbs fields are read by
	 * the getters below; setKeyEntry wraps its calls to rethrow CryptoException with its own
	 * message.
	 */
	public static AsnSequenceParser parseCertificate(byte[] data) {
		AsnSequenceParser asnSeqParser = new AsnSequenceParser();
		asnSeqParser.parseAll(data);
		return asnSeqParser;
	}

	/**
	 * Builds key parameters from one PEM body or one raw key. The headers are RFC 1421 style
	 * "Name: value" lines, and only one named header is used: its value must hold a cipher name, a
	 * comma and a second part. The key type picks the parser, and a null result ends in a
	 * CryptoException.
	 */
	public static KeyParams readKey(byte[] keyData, String password,
			String headers, String procType, String keyType, String providerName) {
		// True only when procType equals one pooled name, ignoring case; it gates the
		// decode-and-decrypt branch, while the first two keyType branches run either way.
		boolean withHeaders = procType != null
				&& procType.equalsIgnoreCase(StringPool.get(651, 7, 41));

		// Collects the key components that the CertUtil readers fill in; createKeyParams then
		// turns it into KeyParams.
		HandshakeState localKeyData = new HandshakeState();
		String cipherName = null;
		String keyText = "";
		byte[] cipherBytes = null;
		// Each pass reads a header name up to ':', skips the colons and spaces after it, and reads
		// the value to the end of the line. For example "Name: CIPHER,0011" gives name "Name" and
		// value "CIPHER,0011". The loop ends once no ':' remains at or after pos.
		if ((headers != null) && (headers.length() > 0)) {
			int pos = 0;

			while (headers.indexOf(':', pos) > 0) {
				String headerName = "";
				while (headers.charAt(pos) != ':') {
					headerName = headerName + headers.charAt(pos);
					++pos;
				}
				while ((headers.charAt(pos) == ':') || (headers.charAt(pos) == ' ')) {
					++pos;
				}
				String headerValue = "";
				while ((headers.charAt(pos) != '\r') && (headers.charAt(pos) != '\n')) {
					// a backslash before a line break continues the value on the next line
					if ((headers.charAt(pos) == '\\')
							&& (headers.length() > pos + 1)
							&& ((headers.charAt(pos + 1) == '\n') || (headers
									.charAt(pos + 1) == '\r'))) {
						// The empty do-while moves pos past the next '\n', so the first character
						// of the continuation line is appended next and the backslash and line
						// break are dropped.
						do
							;
						while (headers.charAt(pos++) != '\n');
					}
					headerValue = headerValue + headers.charAt(pos);
					++pos;
				}
				while ((headers.charAt(pos) == ' ')
						|| (headers.charAt(pos) == '\r')
						|| (headers.charAt(pos) != '\n')) {
					++pos;
				}
				++pos;
				// Trimming lets padding around the name or value pass; for example " Name " still
				// compares as "Name".
				headerName = headerName.trim();
				headerValue = headerValue.trim();
				// Only one header name is acted on, and a later header with that name overwrites
				// the cipher values taken from an earlier one.
				if (!headerName.equalsIgnoreCase(StringPool.get(658, 8, 91))) {
					continue;
				}
				// With the example value "CIPHER,0011", parts[0] is "CIPHER" and parts[1] is
				// "0011". cipherName and cipherBytes stay null unless this header appears, and the
				// decrypt branch below passes them on unchanged.
				String[] parts = ByteUtil.splitString(headerValue, ",", true);
				cipherName = parts[0];
				cipherBytes = ByteUtil.transformAll(8, parts[1].getBytes());
			}
		}
		KeyParams localKeyParams;
		// keyType picks the reader. The first reader receives the password, the second does not,
		// and neither reads the header values.
		if (keyType.equalsIgnoreCase(StringPool.get(666, 22, 38))) {
			CertUtil.readPublicKey(localKeyData, keyData, password);
			localKeyParams = CertUtil.createKeyParams(localKeyData, providerName);
		} else if (keyType.equalsIgnoreCase(StringPool.get(688, 11, 96))) {
			CertUtil.readPrivateKey(localKeyData, keyData);
			localKeyParams = CertUtil.createKeyParams(localKeyData, providerName);
		} else if (withHeaders) {
			// keyData is decoded before any of the three sub-cases below reads it.
			byte[] decoded = CertUtil.decode(keyData);
			// Only when no cipher header was seen, and keyType is one of two pooled names, is the
			// data read as a self-describing encrypted key. The boolean argument is whether
			// keyType also equals a third pooled name.
			if (cipherName == null && cipherBytes == null
					&& (keyType.equalsIgnoreCase(StringPool.get(699, 17, 123))
							|| keyType.equalsIgnoreCase(StringPool.get(716, 7, 122)))) {
				CertUtil.readEncryptedKey(localKeyData, decoded, false,
						keyType.equalsIgnoreCase(StringPool.get(723, 17, 13)), password);
				localKeyParams = CertUtil.createKeyParams(localKeyData, providerName);
			} else if (keyType.equalsIgnoreCase(StringPool.get(740, 15, 65))) {
				// This reader fills its own HandshakeState, so localKeyData stays untouched on
				// this path.
				HandshakeState localKeyData1 = new HandshakeState();
				CertUtil.readProtectedKey(localKeyData1, decoded, password);
				localKeyParams = CertUtil.createKeyParams(localKeyData1, providerName);
			} else {
				// Any other type under headers is decrypted with the header cipher and bytes, then
				// read by numeric type: 1, 2 or 3 for three pooled names and 0 for any other
				// keyType.
				byte[] decrypted = CertUtil.decryptKey(decoded, password,
						cipherName, cipherBytes, false);
				int typeCode = keyType.equalsIgnoreCase(StringPool.get(755, 11, 91)) ? 1
						: keyType.equalsIgnoreCase(StringPool.get(766, 11, 14)) ? 2
								: keyType.equalsIgnoreCase(StringPool.get(777, 10, 62)) ? 3 : 0;
				try {
					CertUtil.readTypedKey(localKeyData, typeCode, decrypted);
				} catch (CryptoException e2) {
					// The reader's exception is replaced by code 280 with a fixed message; the
					// original exception is not passed on.
					throw new CryptoException(280, StringPool.get(787, 43, 34));
				}
				localKeyParams = CertUtil.createKeyParams(localKeyData, providerName);
			}
		} else {
			// Without headers the raw keyData is wrapped in a key block labelled by its type. If
			// keyType matches none of the four names, keyText stays "" and parseKeyInto receives
			// empty text.
			if (keyType.equalsIgnoreCase(StringPool.get(830, 10, 23))) {
				keyText = ByteUtil.bytesToRawString(ByteUtil.buildKeyBlock(keyData,
						StringPool.get(840, 14, 98)));
			} else if (keyType.equalsIgnoreCase(StringPool.get(854, 10, 89))) {
				keyText = ByteUtil.bytesToRawString(ByteUtil.buildKeyBlock(keyData,
						StringPool.get(864, 14, 8)));
			} else if (keyType.equalsIgnoreCase(StringPool.get(878, 9, 24))) {
				keyText = ByteUtil.bytesToRawString(ByteUtil.buildKeyBlock(keyData,
						StringPool.get(887, 13, 61)));
			} else if (keyType.equalsIgnoreCase(StringPool.get(900, 6, 126))) {
				keyText = ByteUtil.bytesToRawString(ByteUtil.buildKeyBlock(keyData,
						StringPool.get(906, 10, 117)));
			}
			CertUtil.parseKeyInto(localKeyData, keyText);
			localKeyParams = CertUtil.createKeyParams(localKeyData, providerName);
		}
		// Every branch ends in createKeyParams, and a null result from any of them ends here with
		// code 271.
		if (localKeyParams == null) {
			throw new CryptoException(271, StringPool.get(916, 65, 30));
		}
		return (localKeyParams);
	}

	/**
	 * Derives 48 bytes from the password and salt. keyOut takes bytes from offset 0 and ivOut from
	 * offset 32, so keyOut may hold at most 48 bytes and ivOut at most 16, or System.arraycopy
	 * throws. If method does not match the one supported name, both arrays are left unchanged.
	 */
	public static void deriveKey(String password, String method,
			byte[] salt, int iterations, byte[] keyOut,
			byte[] ivOut) throws CryptoException {
		// When the Japanese-locale flag is set, derivation is refused before either output array
		// is touched.
		boolean japanese = japaneseLocale;
		if (japanese) {
			throw new CryptoException(StringPool.get(981, 65, 16));
		}
		boolean supported = method.equalsIgnoreCase(StringPool.get(1046, 6, 19));
		if (supported) {
			// 48 output bytes are produced by two blocks of 24 bytes each; see the interleaving
			// trace below.
			int remaining = 48;
			byte[] output = new byte[48];
			byte[] block = new byte[32];
			byte[] round = new byte[32];
			TransformBase digest = CryptoUtils.getAlgorithm(StringPool.get(1052, 6, 117));
			digest.reset();
			// getBytes() uses the platform default charset, so a non-ASCII password can derive
			// different bytes on differently configured machines.
			byte[] bytes = password.getBytes();
			digest.update(bytes, 0, bytes.length);
			byte[] passwordHash = digest.result;
			// The input is the salt followed by a 4-byte block counter; for a 16-byte salt that is
			// 20 bytes.
			int inputLength = salt.length + 4;
			byte[] input = new byte[inputLength];
			System.arraycopy(salt, 0, input, 0, salt.length);
			int iteration = 1;
			int blockIndex = 1;
			int chunk = 24;
			while (remaining > 0) {
				// big-endian block counter after the salt
				input[salt.length] = (byte) ((blockIndex & 0xFF000000) >> 24);
				input[salt.length + 1] = (byte) ((blockIndex & 0xFF0000) >> 16);
				input[salt.length + 2] = (byte) ((blockIndex & 0xFF00) >> 8);
				input[salt.length + 3] = (byte) (blockIndex & 0xFF);
				digest.reset();
				digest.update(input, 0, inputLength);
				BlowfishEngine.combine(passwordHash, digest.result, block);
				System.arraycopy(block, 0, round, 0, 32);
				for (; iteration < iterations; iteration++) {
					digest.reset();
					digest.update(round, 0, 32);
					BlowfishEngine.combine(passwordHash, digest.result, round);
					for (int n = 0; n < 32; ++n) {
						block[n] ^= round[n];
					}
				}
				int take;
				if (chunk > remaining) {
					take = remaining;
				} else {
					take = chunk;
				}
				// spread the block bytes over every second output position
				int count = 0;
				while (true) {
					if (count >= take) {
						count = chunk;
						break;
					}
					int target = blockIndex - 1 + count * 2;
					if (target >= 48) {
						break;
					}
					output[target] = block[count];
					count++;
				}
				remaining -= count;
				blockIndex++;
				chunk = take;
				iteration = 1;
			}
			// Because of the interleaving, keyOut and ivOut each hold bytes from both blocks.
			System.arraycopy(output, 0, keyOut, 0, keyOut.length);
			System.arraycopy(output, 32, ivOut, 0, ivOut.length);
		}
	}

	/**
	 * Walks a parsed markup tree depth-first. A certificate node adds an AliasRecord to records.
	 * Each of two key node kinds builds a HandshakeState from named children and appends the
	 * resulting KeyParams to keys. Any other node is recursed into, while the children of matched
	 * nodes are not. A null node, or a certificate node without its child, adds nothing.
	 */
	public static void collectEntries(TreeNode node, String providerName,
			Vector records, Vector keys) {
		TreeNode child;
		if (node == null) {
			return;
		}
		if (node.matchesName(StringPool.get(583, 8, 13))) {
			TreeNode certificateNode = node.findChild(StringPool.get(591, 15, 88));
			if (certificateNode != null) {
				AliasRecord localAliasRecord = new AliasRecord();
				// The alias is the subject name of the parsed certificate, the same value getAlias
				// gives everywhere else.
				localAliasRecord.alias = getAlias(localAliasRecord.certificate = parseCertificate(
						ByteUtil.compressString(certificateNode.getText())));
				records.add(localAliasRecord);
			}
		} else {
			if (node.matchesName(StringPool.get(606, 11, 33))) {
				HandshakeState localKeyData = new HandshakeState();
				// State 1 is paired with the rsaPrivate fields. Children with other names are
				// ignored, and components that do not appear keep their defaults.
				localKeyData.state = 1;
				for (int i = 0; i < node.childCount; ++i) {
					child = node.getChild(i);
					if (child.matchesName(StringPool.get(617, 7, 104))) {
						localKeyData.rsaPrivate.modulus = ByteUtil.compressString(child.getText());
					} else if (child.matchesName(StringPool.get(624, 8, 98))) {
						localKeyData.rsaPrivate.publicExponent = ByteUtil.compressString(child.getText());
					} else if (child.matchesName("D")) {
						localKeyData.rsaPrivate.privateExponent = ByteUtil.compressString(child.getText());
					} else if (child.matchesName("P")) {
						localKeyData.rsaPrivate.prime1 = ByteUtil.compressString(child.getText());
					} else if (child.matchesName("Q")) {
						localKeyData.rsaPrivate.prime2 = ByteUtil.compressString(child.getText());
					} else if (child.matchesName(StringPool.get(632, 8, 60))) {
						localKeyData.rsaPrivate.crtCoefficient = ByteUtil.compressString(child.getText());
					}
				}
				KeyParams localKeyParams = CertUtil.createKeyParams(localKeyData,
						providerName);
				keys.add(localKeyParams);
			} else {
				if (node.matchesName(StringPool.get(640, 11, 56))) {
					HandshakeState localKeyData = new HandshakeState();
					// State 2 is paired with the publicKey fields, filled from children P, Q, G, Y
					// and X in the order shown; unmatched children are ignored.
					localKeyData.state = 2;
					for (int i = 0; i < node.childCount; ++i) {
						child = node.getChild(i);
						if (child.matchesName("P")) {
							localKeyData.publicKey.modulus = ByteUtil.compressString(child.getText());
						} else if (child.matchesName("Q")) {
							localKeyData.publicKey.primeP = ByteUtil.compressString(child.getText());
						} else if (child.matchesName("G")) {
							localKeyData.publicKey.baseA = ByteUtil.compressString(child.getText());
						} else if (child.matchesName("Y")) {
							localKeyData.publicKey.baseB = ByteUtil.compressString(child.getText());
						} else if (child.matchesName("X")) {
							localKeyData.publicKey.baseC = ByteUtil.compressString(child.getText());
						}
					}
					KeyParams localKeyParams = CertUtil.createKeyParams(localKeyData,
							providerName);
					keys.add(localKeyParams);
				} else {
					for (int i = 0; i < node.childCount; ++i) {
						collectEntries(node.getChild(i), providerName, records, keys);
					}
				}
			}
		}
	}

	/**
	 * Gets the certificate alias (subject name) from the sequence parser.
	 * 
	 * @param obj
	 *            Sequence parser
	 * @return Alias
	 */
	public static String getAlias(AsnSequenceParser obj) {
		return CertUtil.nameToString(obj.sequenceParser.tbs.tag5Parser.reader.elements);
	}

	/**
	 * Gets the public key from the sequence parser.
	 * 
	 * @param sequenceParser
	 *            Certificate
	 * @return Public key
	 */
	public PublicKey getPublicKey(AsnSequenceParser sequenceParser) {
		PublicKey localPublicKey = null;
		if (sequenceParser != null) {
			// Returns null for a null parser, which getPublicKey(String, byte[]) relies on when no
			// record matched.
			localPublicKey = CertUtil.toPublicKey(sequenceParser.sequenceParser.tbs.tag6Parser);
		}
		return (localPublicKey);
	}

	/**
	 * Gets the key algorithm from the sequence parser.
	 * 
	 * @param sequenceParser
	 *            Certificate
	 * @return Key algorithm
	 */
	public String getKeyAlgorithm(AsnSequenceParser sequenceParser) {
		// Unlike getPublicKey it has no null guard, so callers must pass a parsed certificate.
		return CertUtil.algorithmOf(sequenceParser.sequenceParser.tbs.tag6Parser);
	}

	/**
	 * Formats the end of the validity period of the certificate.
	 * 
	 * @param sequenceParser
	 *            Certificate
	 * @return Formatted date
	 */
	public String getIssuerName(AsnSequenceParser sequenceParser) {
		// findEntry stores this end date in BlockInfo.notAfter, and stores the start date from
		// getSubjectName in notBefore.
		DateField notAfter = sequenceParser.sequenceParser.tbs.tag4Parser.second;
		return DateUtil.format2(CertUtil.toDate(notAfter.value, notAfter.value2),
				DateUtil.CERTIFICATE_DATE_PATTERN);
	}

	/**
	 * Looks up a certificate record and returns its information.
	 * 
	 * @param issuerName
	 *            Issuer name
	 * @param serialNumber
	 *            Serial number
	 * @param targetName
	 *            Target name
	 * @param arrayOfByte1
	 *            Encoded certificate to match
	 * @param targetHash
	 *            Hex digest of the certificate (32, 40 or 64 characters)
	 * @return BlockInfo
	 */
	@SuppressWarnings("unused")
	public BlockInfo findEntry(String issuerName, String serialNumber,
			String targetName, byte[] arrayOfByte1, String targetHash) {

		AliasRecord localAliasRecord = null;
		BlockInfo infoObj = null;
		String hashType;
		// Lowercasing makes the comparison ignore the case of the caller's hex digest.
		if (targetHash != null) {
			hashType = targetHash.toLowerCase();
		} else {
			hashType = targetHash;
		}

		// Each record is tested in one mode. Hash mode applies when targetHash is non-empty,
		// issuer-and-serial mode when both are non-empty, and name mode otherwise. issuerName and
		// serialNumber must therefore be non-null whenever targetHash is empty.
		for (int localIndex = 0; localIndex < this.entries.size(); ++localIndex) {
			AliasRecord element = (AliasRecord) this.entries
					.get(localIndex);
			String hash;
			if ((hashType != null) && (hashType.length() > 0)) {
				// The hex length picks the digest: 32, 40 or 64 characters. Each record's digest
				// is computed on first use and cached in its field. Any other length throws code
				// 272, but only once a record is examined, so an empty store never throws here.
				if (hashType.length() == 32) {
					if ((element.shortHash.length() == 0) && (element.certificate != null)) {
						element.shortHash = CertUtil.hashHex(
								StringPool.get(1679, 3, 78),
								element.certificate.toBytes());
					}
					hash = element.shortHash;
				} else if (hashType.length() == 40) {
					if ((element.mediumHash.length() == 0) && (element.certificate != null)) {
						element.mediumHash = CertUtil.hashHex(
								StringPool.get(1682, 4, 50),
								element.certificate.toBytes());
					}
					hash = element.mediumHash;
				} else if (hashType.length() == 64) {
					if ((element.longHash.length() == 0) && (element.certificate != null)) {
						element.longHash = CertUtil.hashHex(
								StringPool.get(1686, 6, 103),
								element.certificate.toBytes());
					}
					hash = element.longHash;
				} else {
					throw new CryptoException(272, StringPool.get(1295, 38, 123));
				}
				// In hash mode the first equal digest wins and scanning stops.
				if (hash.equals(hashType)) {
					localAliasRecord = element;
					break;
				}
			} else if ((issuerName.length() > 0) && (serialNumber.length() > 0)) {
				// getCertAlias gives the issuer name, compared exactly, and getFingerprint gives
				// the zero-padded serial hex, compared ignoring case; the scan continues, so a
				// later match replaces an earlier one.
				String name = getCertAlias(element.certificate);
				String serial = getFingerprint(element.certificate);
				if (name.equals(issuerName)
						&& serial.toUpperCase().equals(serialNumber.toUpperCase())) {
					// the last matching record wins
					localAliasRecord = element;
				}
			} else {
				String alias = getAlias(element.certificate);
				// A "*" target, a pattern match or equal normalized DNs (ignoring case) takes the
				// record and stops. Otherwise a case-insensitive substring match is kept only if
				// no candidate exists yet, and equal encoded bytes replace any earlier candidate.
				if (!targetName.equals("*")
						&& !ByteUtil.matchesPattern(alias, targetName)
						&& !CertUtil.normalizeDn(alias).equalsIgnoreCase(
								CertUtil.normalizeDn(targetName))) {
					// Example: aliases "CN=Alpha" then "CN=Alphabet" with target "alp". Neither
					// matches exactly, "cn=alpha" contains "alp" so the first record is kept, and
					// the second is not taken because a candidate already exists.
					if (localAliasRecord == null
							&& ((alias.toLowerCase().indexOf(
									targetName.toLowerCase()) > -1)
									|| (CertUtil.normalizeDn(alias)
											.toLowerCase()
											.indexOf(
													CertUtil.normalizeDn(targetName.toLowerCase())) > -1))) {
						localAliasRecord = element;
					}
					if (ByteUtil.bytesEqual(arrayOfByte1, getEncoded(element.certificate))) {
						localAliasRecord = element;
					}
					continue;
				}
				localAliasRecord = element;
				break;
			}
		}

		// A BlockInfo is always returned unless the final branch throws.
		infoObj = new BlockInfo();
		// Non-empty certificateData takes priority over any matched record. This branch expects
		// keyParams to be set, because it reads keyType without a null check.
		if ((this.certificateData != null) && (this.certificateData.length > 0)) {
			infoObj.setEncoded(this.certificateData);
			int keyType = this.keyParams.keyType;
			// Key type codes 1 to 4 map to the four Credential type constants; any other code
			// leaves algorithm unset.
			if (keyType == 1) {
				infoObj.algorithm = Credential.TYPE_ONE;
			}
			if (keyType == 2) {
				infoObj.algorithm = Credential.TYPE_TWO;
			}
			if (keyType == 3) {
				infoObj.algorithm = Credential.TYPE_THREE;
			}
			if (keyType == 4) {
				infoObj.algorithm = Credential.TYPE_FOUR;
			}

			PatternWrapper pattern1 = CertUtil.pemPattern;
			String s = ByteUtil.bytesToString(this.certificateData);
			Matcher matcher1 = pattern1.pattern.matcher(s);
			RegexCursor cursor1 = new RegexCursor(s, matcher1);
			byte[] certBytes;
			// Data without a PEM block is decoded whole. Otherwise group 9 of the first PEM block
			// is decoded, so both fingerprints are taken over the same decoded bytes.
			if (!cursor1.found) {
				certBytes = CertUtil.decode(this.certificateData);
			} else {
				certBytes = this.certificateData;
				PatternWrapper pattern2 = CertUtil.pemPattern;
				String str = ByteUtil.bytesToString(certBytes);
				Matcher matcher2 = pattern2.pattern.matcher(str);
				RegexCursor cursor2 = new RegexCursor(str, matcher2);
				if (cursor2.found) {
					certBytes = CertUtil.decode(ByteUtil.stringToBytes(cursor2.group(9)));
				}
			}
			CertUtil.hashHex(StringPool.get(1333, 3, 79), certBytes);
			infoObj.fingerprint = CertUtil.hashHex(StringPool.get(1336, 4, 19), certBytes);
			infoObj.secondFingerprint = CertUtil.hashHex(StringPool.get(1340, 6, 123), certBytes);

			KeyParams kParams = this.keyParams;
			if (kParams != null) {
				kParams.reset();
			}
		} else if (localAliasRecord != null) {
			// The record path updates currentAlias. When a target selector exists, it also
			// replaces keyParams and attributes with the descriptor selected for this alias.
			String alias = this.currentAlias = getAlias(localAliasRecord.certificate);
			if (this.targetSelector != null) {
				this.targetSelector.select(alias);
				this.keyParams = CertUtil.createKeyParams(this.targetSelector.getDescriptor(),
						this.providerName);
				this.attributes = this.targetSelector.getDescriptor().attributes;
			}
			byte[] encoded = getEncoded(localAliasRecord.certificate);
			infoObj.setEncoded(encoded);
			infoObj.notBefore = getSubjectName(localAliasRecord.certificate);
			infoObj.notAfter = getIssuerName(localAliasRecord.certificate);
			infoObj.extensions = getExtensions(localAliasRecord.certificate);
			// The issuer appears twice: as the plain name used for matching, and as the DN string
			// from toDnString.
			infoObj.issuer = getCertAlias(localAliasRecord.certificate);
			infoObj.issuerX500 = CertUtil.toDnString(
					localAliasRecord.certificate.sequenceParser.tbs.tag3Parser.reader.elements, true);
			infoObj.alias = localAliasRecord.alias;
			infoObj.algorithm = getKeyAlgorithm(localAliasRecord.certificate);
			CertUtil.describeKey(localAliasRecord.certificate.sequenceParser.tbs.tag6Parser);
			// serialHex holds the zero-padded upper-case serial from getFingerprint.
			infoObj.serialHex = getFingerprint(localAliasRecord.certificate);
			infoObj.sigAlgName = CertUtil.algorithmName(
					localAliasRecord.certificate.sequenceParser.signatureAlgorithm.tag.oidString);
			infoObj.currentAlias = this.currentAlias;
			infoObj.subjectX500 = CertUtil.toDnString(
					localAliasRecord.certificate.sequenceParser.tbs.tag5Parser.reader.elements, true);
			CertUtil.hashHex(StringPool.get(1346, 3, 44), encoded);
			infoObj.fingerprint = CertUtil.hashHex(StringPool.get(1349, 4, 123), encoded);
			infoObj.secondFingerprint = CertUtil.hashHex(StringPool.get(1353, 6, 124), encoded);
			getCertVersion(localAliasRecord.certificate);
			infoObj.description = localAliasRecord.description;
			infoObj.generated = localAliasRecord.generated;
		} else if (this.keyParams == null) {
			throw new CryptoException(272, StringPool.get(1359, 34, 126));
		}
		// Overwritten on every normal return, so getCertificate always reflects the latest lookup.
		this.selectedCertificate = infoObj.encoded;
		return infoObj;
	}

	/**
	 * Adds the issuer certificates of the given certificate to the vector,
	 * following the chain as long as the signatures verify.
	 */
	public final void collectChain(AsnSequenceParser current,
			Vector vect) {
		String subjectName;
		String issuerName;

		// A self-issued certificate (subject equal to issuer) ends the chain.
		subjectName = CertUtil.nameToString(current.sequenceParser.tbs.tag5Parser.reader.elements);
		issuerName = getCertAlias(current);
		if (subjectName.equals(issuerName)) {
			return;
		}

		for (int i = 0; i < this.entries.size(); i = (i + 1)) {
			AliasRecord certRecord = ((AliasRecord) this.entries
					.get(i));
			// Candidate issuers are records whose subject equals the current issuer name; several
			// can share a name, so each candidate is tried in turn.
			if (issuerName.equals(getAlias(certRecord.certificate))) {
				byte[] encoded = getEncoded(certRecord.certificate);
				byte[] keyBlock = ByteUtil.buildKeyBlock(encoded, StringPool.get(1441, 11, 63));
				boolean seen = false;
				// A candidate whose key block is already in vect is skipped, which stops the
				// recursion from cycling through repeated certificates.
				for (int j = 0; j < vect.size(); j++) {
					Object added = vect.get(j);
					if ((added instanceof Credential)
							&& ByteUtil.bytesEqual(((Credential) added).getBytes(), keyBlock)) {
						seen = true;
						break;
					}
				}
				if (seen) {
					continue;
				}

				Credential localSignatureParams = new Credential(
						keyBlock);
				try {
					StructuredRecord sequence = current.sequenceParser;
					// The current certificate's signature is checked over its TBS bytes with the
					// candidate's key. On success the candidate is added and the walk continues
					// from it. A verification exception counts as failure, and if no candidate
					// verifies, the chain ends without error.
					if (CertUtil.verifySignature(
							sequence.signature.value,
							sequence.tbs.toBytes(),
							sequence.signatureAlgorithm.tag.oidString,
							localSignatureParams)) {
						vect.add(localSignatureParams);
						collectChain(certRecord.certificate, vect);
						return;
					}
				} catch (CryptoException ex) {
				}
			}
		}

	}

	/**
	 * Gets the DER-encoded byte array from the sequence parser.
	 * 
	 * @param src
	 *            Sequence parser
	 * @return byte[]
	 */
	public byte[] getEncoded(AsnSequenceParser src) {
		byte[] encoded = ByteUtil.copyBytes(src.toBytes());
		return encoded;
	}

	/**
	 * Gets the certificate version from the sequence parser.
	 * 
	 * @param ja
	 *            Certificate
	 * @return Certificate version, or an empty string if unknown
	 */
	public String getCertVersion(AsnSequenceParser ja) {
		// X.509 stores the version zero-based, so 0, 1 and 2 mean V1 to V3; any other value gives
		// "".
		int version = ((Asn1Integer) ja.sequenceParser.tbs.tag160Parser.inner).value3;
		String certVersion;
		switch (version) {
		case 0:
			certVersion = "V1";
			break;
		case 1:
			certVersion = "V2";
			break;
		case 2:
			certVersion = "V3";
			break;
		default:
			certVersion = "";
		}
		return (certVersion);
	}

	/**
	 * Returns the issuer name; findEntry and collectChain compare this value with subject names
	 * and with the caller's issuer argument.
	 */
	public String getCertAlias(AsnSequenceParser ja) {
		return CertUtil.nameToString(ja.sequenceParser.tbs.tag3Parser.reader.elements);
	}

	/**
	 * Formats the start of the validity period of the certificate.
	 */
	public String getSubjectName(AsnSequenceParser sequenceParser) {
		DateField notBefore = sequenceParser.sequenceParser.tbs.tag4Parser.first;
		return DateUtil.format2(
				CertUtil.toDate(notBefore.value, notBefore.value2),
				DateUtil.CERTIFICATE_DATE_PATTERN);
	}

	/**
	 * Get the type of the loaded key.
	 * 
	 * @return key type, -1 if only certificates are loaded, 0 if empty
	 */
	@Override
	public int getKeyCount() {
		int i = 0;
		KeyParams keyParams;
		keyParams = this.keyParams;
		// empty is reused to mean "has certificate entries": with no key, entries give -1 and an
		// empty store gives 0.
		boolean empty = (keyParams == null);
		if (empty) {
			empty = (this.entries.size() > 0);
			if (!empty) {
				i = 0;
			} else {
				i = -1;
			}
		} else {
			i = keyParams.keyType;
		}

		return i;
	}

	/**
	 * Gets the certificate extensions from the sequence parser.
	 * 
	 * @param ia
	 *            Sequence parser
	 * @return Certificate extensions
	 */
	public Vector getExtensions(AsnSequenceParser ia) {
		Vector vector = new Vector();
		// Without an extensions field the fresh empty vector is returned; otherwise the raw
		// extension bytes are parsed again and converted.
		if (ia.sequenceParser.tbs.sequenceC.valid) {
			Asn1SequenceOfEntries asn1SeqofEntries = new Asn1SequenceOfEntries();
			byte[] data = ia.sequenceParser.tbs.sequenceC.value;
			asn1SeqofEntries.parseAll(data);
			vector = CertUtil.extensionsToVector(asn1SeqofEntries);
		}

		return (vector);
	}

	/**
	 * Gets the certificate serial number as upper-case hex from the sequence
	 * parser.
	 * 
	 * @param ia
	 *            Certificate
	 * @return Serial number
	 */
	public String getFingerprint(AsnSequenceParser ia) {
		byte[] bytes = ia.sequenceParser.tbs.tag1Parser.value;
		// Signum 1 reads the serial as unsigned. Padding restores leading zero bytes: bytes 00 1F
		// give "1F", padded to "001F".
		BigInteger b = new BigInteger(1, bytes);
		String fingerprint = b.toString(16).toUpperCase();
		int i = fingerprint.length();
		for (; i < bytes.length * 2; ++i) {
			fingerprint = "0" + fingerprint;
		}
		return (fingerprint);
	}

	/**
	 * Get the loaded private key.
	 * 
	 * @param alias
	 *            Certificate alias
	 * @return Private key
	 */
	@Override
	public PrivateKey getPrivateKey(String alias) {
		// The alias is ignored, because the store holds at most one loaded key.
		KeyParams keyParams = this.keyParams;
		PrivateKey key = null;
		if (keyParams != null) {
			key = keyParams.privateKey;
		}

		return key;
	}

	/**
	 * Get the array of certificates of the given alias.
	 * 
	 * @param targetAlias
	 * @return array of certificates
	 */
	@Override
	public Credential[] getEntries(String targetAlias) {
		Vector vect = new Vector();

		AsnSequenceParser targetCert = null;
		// The last record whose alias equals targetAlias wins. With no match the first entry is
		// used, and an empty store gives an empty array.
		for (int i = 0; i < this.entries.size(); ++i) {
			AliasRecord localAliasRecord = (AliasRecord) this.entries
					.get(i);
			if (localAliasRecord.alias.equals(targetAlias)) {
				targetCert = localAliasRecord.certificate;
			}
		}

		if (targetCert == null && this.entries.size() > 0) {
			AliasRecord localAliasRecord = (AliasRecord) this.entries
					.get(0);
			targetCert = localAliasRecord.certificate;
		}

		if (targetCert != null) {
			byte[] encoded = getEncoded(targetCert);
			byte[] asn1Certificate = ByteUtil.buildKeyBlock(encoded,
					StringPool.get(1430, 11, 38));
			Credential obj1 = new Credential(
					asn1Certificate);
			vect.add(obj1);
			// The leaf comes first, followed by each verified issuer in chain order.
			collectChain(targetCert, vect);
		}

		Credential[] signatureParams = new Credential[0];
		signatureParams = (Credential[]) vect
				.toArray(signatureParams);

		return (signatureParams);
	}

	/**
	 * Gets the certificate chain of the given alias.
	 * 
	 * @param alias
	 *            Alias
	 * @return Certificates
	 */
	@Override
	public Certificate[] getCertificateChain(String alias) {
		Credential[] signatureParams = getEntries(alias);
		int length = signatureParams.length;
		Certificate[] chain = new Certificate[length];

		for (int i = 0; i < signatureParams.length; ++i) {
			// Each Credential holds a labelled key block, and parseCertificate turns those bytes
			// into an X509Certificate.
			byte[] certificateData = signatureParams[i].getBytes();
			X509Certificate certificateObj = CertUtil
					.parseCertificate(certificateData);
			chain[i] = certificateObj;
		}

		return (chain);
	}

	/**
	 * Returns the certificate selected by the last lookup.
	 * 
	 * @return Certificate, or null if none
	 */
	@Override
	public X509Certificate getCertificate() {
		X509Certificate certificateObj = null;
		byte[] bytes = this.selectedCertificate;
		// Null until findEntry leaves a non-empty selectedCertificate, because the constructor
		// starts it empty.
		boolean nonEmpty = (bytes != null) && (bytes.length > 0);
		if (nonEmpty) {
			certificateObj = CertUtil.parseCertificate(bytes);
		}

		return certificateObj;
	}

	/**
	 * Always returns an empty string.
	 * 
	 * @param alias
	 *            Alias
	 * @return Empty string
	 */
	@Override
	public String getAlias(String alias) {
		return "";
	}

	/**
	 * Tells whether a private key is loaded.
	 * 
	 * @param alias
	 *            Alias
	 * @return true if a private key is present
	 */
	@Override
	public boolean containsAlias(String alias) {
		boolean keyParamsExist = false;
		KeyParams keyParams;
		// Any exception thrown while checking is swallowed and reported as false; the alias is
		// ignored.
		try {
			keyParams = this.keyParams;
			if (keyParams == null) {
				return false;
			}
			keyParamsExist = (keyParams.privateKey != null);
		} catch (Exception e) {
		}

		return keyParamsExist;
	}

	/**
	 * Gets the information of the certificate matching the alias or the
	 * encoded certificate.
	 * 
	 * @param alias
	 * @param hash
	 * @return BlockInfo
	 */
	@Override
	public BlockInfo wrapKey(String alias, byte[] hash) {
		// An empty issuer and serial with a null hash force the name mode of findEntry, and hash
		// is matched against each record's encoded certificate.
		return findEntry("", "", alias, hash, null);
	}

	/**
	 * Adds all certificates of this key store to the given store.
	 * 
	 * @param tlsConn
	 * @throws KeyStoreException
	 */
	@Override
	public void load(TlsConnection tlsConn) throws KeyStoreException {
		// Registers every entry, in list order, with its subject name, issuer name and serial hex.
		for (int i = 0; i < this.entries.size(); i++) {
			AsnSequenceParser certificate = ((AliasRecord) this.entries.get(i)).certificate;
			tlsConn.registerIssuer(
					ByteUtil.buildKeyBlock(getEncoded(certificate), StringPool.get(1452, 11, 59)),
					CertUtil.nameToString(certificate.sequenceParser.tbs.tag5Parser.reader.elements),
					getCertAlias(certificate), getFingerprint(certificate), false);
		}
	}

	/**
	 * Adding certificates is not supported by this key store.
	 * 
	 * @param certificate
	 *            Certificate
	 */
	@Override
	public void setCertificate(X509Certificate certificate) {
		// Always throws code 702, whatever certificate is given.
		throw new CryptoException(702, StringPool.get(1652, 27, 21));
	}

	/**
	 * Returns the public key associated with a certificate.
	 * 
	 * @param certAlias
	 *            Alias for certificate
	 * @param fingerPrint
	 *            Encoded certificate to match
	 * @return Public key
	 */
	@Override
	public PublicKey getPublicKey(String certAlias, byte[] fingerPrint) {
		AliasRecord foundRecord = null;
		KeyParams keyParams = this.keyParams;
		// Records are searched only when no key is loaded; otherwise the loaded key's public key
		// is returned.
		if (keyParams == null) {
			for (int i = 0; i < this.entries.size(); ++i) {
				AliasRecord aliasRecord = (AliasRecord) this.entries
						.get(i);
				String aliasCert = getAlias(aliasRecord.certificate);
				// "*" takes the last record, and an exact alias match takes the last such record.
				// A substring match counts only while nothing has been found, and equal encoded
				// bytes override any earlier choice. Example: with aliases "CN=AB" then "CN=A" and
				// target "CN=A", the substring hit on the first record is replaced by the exact
				// match on the second.
				boolean aliasMatch = (certAlias.equals("*"));
				if (aliasMatch) {
					foundRecord = aliasRecord;
				} else {
					aliasMatch = aliasCert.equals(certAlias);
					if (aliasMatch) {
						foundRecord = aliasRecord;
					} else if (foundRecord == null) {
						int matchPos = aliasCert.indexOf(certAlias);
						if (matchPos > -1) {
							foundRecord = aliasRecord;
						}
					}
				}
				if (ByteUtil.bytesEqual(fingerPrint,
						getEncoded(aliasRecord.certificate))) {
					foundRecord = aliasRecord;
				}
			}

			return getPublicKey(foundRecord != null ? foundRecord.certificate : null);
		}

		return keyParams.publicKey;
	}

	/**
	 * Loads keys and certificates from data of the specified certificate
	 * store type.
	 * 
	 * @param certificateType
	 *            Certificate store type
	 * @param certificateData
	 *            Certificate file data
	 * @param passwordString
	 *            Certificate store password
	 */
	@Override
	public void setKeyEntry(int certificateType, byte[] certificateData,
			String passwordString) {
		// The password and type are stored before the early return below, so a blank input still
		// replaces them.
		this.password = passwordString;
		this.storeType = certificateType;
		ByteUtil.copyBytes(certificateData);
		String certDataString = ByteUtil.bytesToStringNoNull(certificateData);
		byte[] certAsnData;
		// For these types certificateData holds a file name, so the file is read and its text
		// rebuilt from the bytes.
		boolean aspBool = (certificateType == 6 || certificateType == 8
				|| certificateType == 13 || certificateType == 14
				|| certificateType == 16 || certificateType == 18 || certificateType == 20);

		// These types name a file, so its contents are read first, and the string view is rebuilt
		// from them.
		if (aspBool) {
			certAsnData = CertUtil.readFileBytes2(certDataString);
			certDataString = ByteUtil.bytesToRawString(certAsnData);
		} else {
			certAsnData = certificateData;
		}

		// Blank content returns early and leaves entries and keyParams as they were.
		if (ByteUtil.isBlank(certDataString)) {
			return;
		}

		// Binary types never run the PEM pattern and go straight to their format-specific branch.
		boolean binary = (certificateType == 18 || certificateType == 19
				|| certificateType == 16 || certificateType == 17
				|| certificateType == 14 || certificateType == 15
				|| certificateType == 20 || certificateType == 21);
		// Single-line text is offered to toPem, and its result replaces the text only when
		// non-empty.
		if (!binary && !certDataString.contains("\n")) {
			// no new line, see if we can convert the data
			String pemData = CertUtil.toPem(certDataString);
			if (pemData.length() > 0) {
				certDataString = pemData;
			}
		}

		RegexCursor matchingString;
		// initialCount lets the end of this method tell whether this call added any certificate.
		int initialCount = this.entries.size();

		if (binary) {
			matchingString = new RegexCursor("", null);
		} else {
			matchingString = CertUtil.pemPattern.matcher(certDataString);
		}

		if (matchingString.found) {
			do {
				String bundleType = matchingString.group(0);
				String aliasHex = matchingString.group(3);
				String startTag = matchingString.group(5);
				String encryptModeText = matchingString.group(7);
				String sn = matchingString.group(8);
				String hexData = matchingString.group(9);

				// A block without aliasHex first rebuilds startTag for types 10 and 13 from the
				// old encryptModeText. Only after that is encryptModeText replaced by one of two
				// pooled values, chosen by whether a password is set. This order matters. Types 6
				// to 9 reject such a block with code 271.
				if ((aliasHex == null) || (aliasHex.length() == 0)) {
					if ((certificateType == 13) || (certificateType == 10)) {
						startTag = StringPool.get(83, 5, 36) + encryptModeText;
					} else if (certificateType >= 6 && certificateType <= 9) {
						throw new CryptoException(271, StringPool.get(14, 69, 121));
					}
					if (this.password != null && this.password.length() > 0) {
						encryptModeText = StringPool.get(88, 7, 120);
					} else {
						encryptModeText = StringPool.get(95, 6, 91);
					}
				}

				// Certificate blocks become entries, and any other block is read as a key, with sn
				// passed as the headers and encryptModeText as procType.
				if ((aliasHex != null) && (aliasHex.equalsIgnoreCase(StringPool.get(101, 11, 58)))) {
					AliasRecord aliasRecord = new AliasRecord();
					aliasRecord.alias = getAlias(aliasRecord.certificate = parseCertificate(
							CertUtil.decode(hexData.getBytes())));
					this.entries.add(aliasRecord);
				} else {
					// For one mode, the whole matched text is kept as certificateData, which then
					// drives findEntry.
					if (encryptModeText.equalsIgnoreCase(StringPool.get(112, 6, 123))) {
						this.certificateData = bundleType.getBytes();
					}
					this.keyParams = readKey(ByteUtil.toBytes(hexData), this.password, sn,
							encryptModeText, startTag, this.providerName);
				}
			} while (matchingString.advance());
		} else if ((certificateType == 8) || (certificateType == 9)) {
			try {
				AliasRecord certRecord = new AliasRecord();
				certRecord.alias = getAlias(certRecord.certificate = parseCertificate(
						CertUtil.decode(certAsnData)));
				this.entries.add(certRecord);
			} catch (CryptoException ex) {
				throw new CryptoException(ex, 271, StringPool.get(118, 20, 6));
			}
		} else {
			if ((certificateType == 13) || (certificateType == 10)) {
				// Group 6 of the key pattern is used when it matches, otherwise the raw data; it
				// is read with no password and no headers.
				RegexCursor regexCursor = CertUtil.keyPattern.matcher(certDataString);
				this.certificateData = regexCursor.found
						? ByteUtil.toBytes(regexCursor.group(6))
						: certAsnData;
				this.keyParams = readKey(this.certificateData, "", "",
						StringPool.get(138, 6, 71), StringPool.get(144, 11, 119),
						this.providerName);
			} else if ((certificateType == 14) || (certificateType == 15)) {
				HandshakeState keyData = new HandshakeState();
				CertUtil.readKeyFile(keyData, certDataString, this.password);
				this.keyParams = CertUtil.createKeyParams(keyData, this.providerName);
			} else if ((certificateType == 16) || (certificateType == 17)) {
				// Input must contain one of three pooled markers before it is tokenized, or it is
				// rejected with code 271.
				if (certDataString.indexOf(StringPool.get(155, 11, 70)) < 0
						&& certDataString.indexOf(StringPool.get(166, 11, 97)) < 0
						&& certDataString.indexOf(StringPool.get(177, 8, 61)) < 0) {
					throw new CryptoException(271, StringPool.get(247, 62, 21));
				}
				HtmlTokenizer rs = new HtmlTokenizer(null, new Object());
				rs.setBuildTree(true);
				rs.appendText(certDataString);
				Vector ky2 = new Vector();
				// Certificates go straight into entries, keys go into ky2, and the first key found
				// becomes keyParams.
				collectEntries(rs.rootNode, this.providerName, this.entries, ky2);
				if ((this.entries.size() <= 0) && (ky2.size() <= 0)) {
					throw new CryptoException(271, StringPool.get(185, 62, 30));
				}
				if (ky2.size() > 0) {
					this.keyParams = (KeyParams) ky2.get(0);
				}
			} else if (certificateType == 19 || certificateType == 18) {
				HandshakeState kd = new HandshakeState();
				CertUtil.readKeyBlob(kd, certDataString);
				// attributes is always replaced, but certificateData is set only when the key data
				// is complete.
				this.attributes = kd.attributes;
				if (kd.hasCompleteKeyData()) {
					this.certificateData = ByteUtil.buildKeyBlock(
							ByteUtil.stringToBytes(CertUtil.exportKey(kd)),
							StringPool.get(309, 10, 56));
				}
				this.keyParams = CertUtil.createKeyParams(kd, this.providerName);
			} else if ((certificateType == 7) || (certificateType == 6)) {
				try {
					AliasRecord rc = new AliasRecord();
					rc.alias = getAlias(rc.certificate = parseCertificate(
							CertUtil.decode(certAsnData)));
					this.entries.add(rc);
				} catch (CryptoException e4) {
					throw new CryptoException(271, StringPool.get(319, 57, 27));
				}
			} else {
				// Type 22 is reported as unsupported with code 702, and any type other than 20 or
				// 21 is rejected with code 271.
				if (certificateType == 22) {
					throw new CryptoException(702, StringPool.get(376, 43, 110));
				}
				if (certificateType != 21 && certificateType != 20) {
					throw new CryptoException(271, StringPool.get(511, 57, 42));
				}
				try {
					(this.targetSelector = new TargetSelector()).parse(certAsnData, this.password);
					// This throw is caught by the handler below, so a missing descriptor also ends
					// as code 271 with that handler's message.
					if (this.targetSelector.getDescriptor() == null) {
						throw new CryptoException(StringPool.get(419, 30, 64));
					}
					Vector cs = this.targetSelector.getTargets();
					for (int i5 = 0; i5 < cs.size(); i5++) {
						EncryptionContext scert = (EncryptionContext) cs.get(i5);
						AliasRecord rc2 = new AliasRecord();
						rc2.alias = getAlias(rc2.certificate = scert.cipher);
						this.entries.add(rc2);
					}
				} catch (CryptoException e4) {
					throw new CryptoException(271, StringPool.get(449, 62, 17));
				}
			}
		}

		// a loaded private key without certificate gets a generated one
		if (this.entries.size() == initialCount) {
			KeyParams keyPair = this.keyParams;
			if (keyPair != null && keyPair.privateKey != null) {
				AliasRecord certRecord = new AliasRecord();
				AsnSequenceParser newCertificate = new AsnSequenceParser();
				HandshakeState csab = new HandshakeState();
				CertUtil.fillKeyData(csab, keyPair);
				try {
					String certAlias = StringPool.get(568, 11, 73) + ByteUtil.randomUuid();
					newCertificate.sequenceParser = CertUtil.createCertificate(csab, certAlias,
							1, 0, 365, null, null, StringPool.get(579, 4, 29));
				} catch (CryptoException ec) {
					throw new CryptoException(ec);
				}
				certRecord.certificate = newCertificate;
				ByteUtil.base64EncodeString(getEncoded(newCertificate));
				certRecord.alias = getAlias(certRecord.certificate);
				certRecord.generated = true;
				this.entries.add(certRecord);
			}
		}
	}

	/**
	 * Returns the encoded public key of the matching certificate or of the
	 * loaded key.
	 * 
	 * @param alias
	 *            Alias
	 * @param fingerPrint
	 *            Encoded certificate to match
	 * @return Encoded public key
	 */
	@Override
	public String encryptString(String alias, byte[] fingerPrint) {
		// Uses the same record-selection rules as getPublicKey(String, byte[]), but always
		// searches, even when a key is loaded.
		AliasRecord foundCertRecord = null;
		PublicKey realPublicKey = null;

		for (int i = 0; i < this.entries.size(); ++i) {
			AliasRecord aliasRecord = (AliasRecord) this.entries
					.get(i);
			String aliasCert = getAlias(aliasRecord.certificate);
			boolean aliasMatch = (alias.equals("*"));
			if (aliasMatch) {
				foundCertRecord = aliasRecord;
			} else {
				aliasMatch = aliasCert.equals(alias);
				if (aliasMatch) {
					foundCertRecord = aliasRecord;
				} else if (foundCertRecord == null) {
					int matchPos = aliasCert.indexOf(alias);
					if (matchPos > -1) {
						foundCertRecord = aliasRecord;
					}
				}
			}
			if (ByteUtil.bytesEqual(fingerPrint,
					getEncoded(aliasRecord.certificate))) {
				foundCertRecord = aliasRecord;
			}
		}

		String sigType = "";
		boolean certFound = (foundCertRecord != null)
				&& (foundCertRecord.certificate != null);
		// A matched certificate supplies both the key and its algorithm. Otherwise the loaded key
		// is used, with key types 1 to 4 mapped to the Credential constants.
		if (certFound) {
			AsnSequenceParser certificate = foundCertRecord.certificate;
			realPublicKey = getPublicKey(certificate);
			sigType = getKeyAlgorithm(foundCertRecord.certificate);
		} else {
			KeyParams keyParams2 = this.keyParams;
			if (keyParams2 != null) {
				realPublicKey = keyParams2.publicKey;
				int algo = keyParams2.keyType;
				if (algo == 1) {
					sigType = Credential.TYPE_ONE;
				} else if (algo == 2) {
					sigType = Credential.TYPE_TWO;
				} else if (algo == 3) {
					sigType = Credential.TYPE_THREE;
				} else if (algo == 4) {
					sigType = Credential.TYPE_FOUR;
				}
			}
		}

		// With no key at all, an empty byte array is wrapped, so the result is a labelled block
		// with no key body.
		byte[] keyBytes = EMPTY_BYTES;
		if (realPublicKey != null) {
			keyBytes = realPublicKey.getEncoded();
		}

		byte[] keyBlock = ByteUtil.buildKeyBlock(keyBytes,
				StringPool.get(1409, 10, 101));
		String sigString = ByteUtil.bytesToRawString(keyBlock);
		return (sigString);

	}

}
