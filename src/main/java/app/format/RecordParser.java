/*
 * Loads certificate records from raw bytes, a file, or text wrapped in marker lines into entries,
 * orders them into a chain, and picks one by alias to describe in a BlockInfo. setKeyEntry strips
 * the wrapping, decodes the container with ChainedDecoder, adds one AliasRecord per certificate
 * and reorders entries with removeRelated. wrapKey then searches entries and sets currentAlias and
 * selectedCertificate, state shared with PemKeyStore.
 */
package app.format;

import java.io.File;
import java.util.Vector;

public class RecordParser extends PemKeyStore implements KeyStoreAccess {

	// Removes from list and returns the record linked to x: forward, the one whose alias is x's cert alias;
	// otherwise the one whose cert alias is x's alias.
	public final AliasRecord removeRelated(AliasRecord x, Vector list, boolean isForward) {
		String key = getAlias(x.certificate);
		String caKey = getCertAlias(x.certificate);
		if (isForward) {
			// The first match is removed and returned; a null result means no linked record
			// remains, which ends the caller's walk.
			for (int i = 0; i < list.size(); i++) { 
				AliasRecord cert = (AliasRecord)list.get(i);
				String certUserKey = getAlias(cert.certificate);
				if (caKey.equals(certUserKey)) {
					list.removeElementAt(i);
					return cert;
				}

			}
		} else {
			for (int i = 0; i < list.size(); i++) { 
				AliasRecord cert = (AliasRecord)list.get(i);
				String certUserKey = getCertAlias(cert.certificate);
				if (key.equals(certUserKey)) {
					list.removeElementAt(i);
					return cert;
				}
			}
		}
		return null;
	}
	@Override
	public BlockInfo wrapKey(String alias, byte[] password) {
		AliasRecord record = null;

		// The loop never stops early, so a later exact match replaces an earlier one and "*" ends
		// on the last entry; a substring match counts only while nothing has matched yet.
		for (int i = 0; i < entries.size(); i++) {
			AliasRecord record2 = (AliasRecord)entries.get(i);
			String name = getAlias(record2.certificate);
			if (alias.equals("*") || ByteUtil.equalsIgnoreCaseText(name, alias)
					||
					CertUtil.normalizeDn(name).equalsIgnoreCase(CertUtil.normalizeDn(alias))
					||
					(record == null &&
							(
									name.toLowerCase().indexOf(alias.toLowerCase()) > -1
									||
									CertUtil.normalizeDn(name).toLowerCase().indexOf(CertUtil.normalizeDn(alias.toLowerCase())) > -1
									)
							)
					)
				record = record2;
			// Password bytes equal to a certificate's encoding select that record whatever its
			// alias.
			if (ByteUtil.bytesEqual(password, getEncoded(record2.certificate)))
				record = record2;
		}
		BlockInfo certInfo = new BlockInfo();
		// No match raises CryptoException 272.
		if (record == null)
			throw new CryptoException(272, IntFormatter2.formatTripleTwo(286, 34, 22));

		// currentAlias and selectedCertificate stay set for later calls on this store.
		currentAlias = getAlias(record.certificate); 
		byte[] encoded = getEncoded(record.certificate); 
		certInfo.setEncoded(encoded);
		certInfo.notBefore = getSubjectName(record.certificate);
		certInfo.notAfter = getIssuerName(record.certificate);
		certInfo.extensions = getExtensions(record.certificate);
		certInfo.issuer = getCertAlias(record.certificate); 

		boolean flat = true;
		// flat is passed as true to both distinguished-name strings.
		certInfo.subjectX500 = CertUtil.toDnString(record.certificate.sequenceParser.tbs.tag5Parser.reader.elements, flat);
		certInfo.alias = record.alias;
		certInfo.algorithm = getKeyAlgorithm(record.certificate);
		CertUtil.describeKey(record.certificate.sequenceParser.tbs.tag6Parser);
		 
		certInfo.serialHex = getFingerprint(record.certificate);
		certInfo.sigAlgName = CertUtil.algorithmName(record.certificate.sequenceParser.signatureAlgorithm.tag.oidString);

		certInfo.currentAlias = currentAlias;

		certInfo.issuerX500 =  CertUtil.toDnString(record.certificate.sequenceParser.tbs.tag3Parser.reader.elements, flat);
		CertUtil.hashHex(IntFormatter2.formatTripleTwo(273, 3, 30), encoded);
		certInfo.fingerprint = CertUtil.hashHex(IntFormatter2.formatTripleTwo(276, 4, 72), encoded);
		certInfo.secondFingerprint = CertUtil.hashHex(IntFormatter2.formatTripleTwo(280, 6, 47), encoded);
		getCertVersion(record.certificate);

		certInfo.keyData = record.keyBytes;
		selectedCertificate = certInfo.encoded;
		return certInfo;
	}

	@Override
	public void setKeyEntry(int action, byte[] keyBytes, String displayText) {
		byte[] rawData = keyBytes;

		// action 11: keyBytes holds a file path to read the data from
		if (action == 11) {
			String filePathStr = ByteUtil.bytesToStringNoNull(keyBytes);
			File file = new File(filePathStr);
			// A missing file raises CryptoException 303 and a read failure 305, both naming the
			// file.
			boolean exists = file.exists();
			if (exists) {
				try {
					rawData = CertUtil.readFileBytes2(filePathStr);
				} catch (Exception e) {
					throw new CryptoException(305, IntFormatter2.formatTripleTwo(21, 21, 6) + file.getName() + ").");
				}
			} else {
				throw new CryptoException(303, IntFormatter2.formatTripleTwo(0, 21, 62) + file.getName() + ").");
			}

		}

		int i;
		String temp;
		Vector<AliasRecord> list;

		String prefixText = IntFormatter2.formatTripleTwo(42, 21, 9);

		byte prefixBytes[] = ByteUtil.stringToBytes(prefixText);
		String endMarker = IntFormatter2.formatTripleTwo(63, 19, 64);
		byte endMarkerBytes[] = ByteUtil.stringToBytes(endMarker);

		boolean hasPrefix = false;
		int start = -1;
		int end = -1;  
		if (rawData != null) {
			// Requires rawData to be at least as long as the prefix before comparing it byte by
			// byte.
			hasPrefix = prefixBytes.length - 0 >= prefixBytes.length && rawData.length - 0 >= prefixBytes.length;
			if (hasPrefix) {
				for (i = 0; i < prefixBytes.length; i++) {
					if (prefixBytes[0 + i] != rawData[0 + i]) {
						hasPrefix = false;
						break;
					}
				}
			} else
				hasPrefix = false;
		} else
			hasPrefix = false;

		if (hasPrefix) {
			// skip line breaks after the prefix
			start = prefixBytes.length;
			while (true) {
				if (start < rawData.length) {
					if (rawData[start] == 13 || rawData[start] == 10)
						start++;
					else
						break;
				} else
					break;
			}
			// last occurrence of the end marker
			int pos = -1;
			// The scan starts where the marker still fits; data shorter than the marker finds
			// nothing and throws CryptoException 0.
			for (int i2 = rawData.length - 1 - (endMarkerBytes.length - 1); i2 >= 0; i2--) {
				if (rawData[i2] == endMarkerBytes[0]) {
					boolean ok = true;
					for (int k = 1; k < endMarkerBytes.length; k++) {
						if (rawData[i2+k] != endMarkerBytes[k]) {
							ok = false;
							break;
						}
					}
					if (ok) {
						pos = i2;
						break;
					}
				}
			}
			if (pos >= 0) {
				// end then backs over CR and LF so the body is the inclusive range start..end.
				end = pos - 1;
				while (true) {
					if (end >= 0) {
						if (rawData[end] == 13 || rawData[end] == 10)
							end--;
						else
							break;
					} else
						break;
				}
			} else
				throw new CryptoException(0, IntFormatter2.formatTripleTwo(82, 50, 49));
			temp = ByteUtil.bytesToRawStringRange(rawData, start, end-start+1);
			// The text between prefix and marker goes through ByteUtil.compressString to become
			// the bytes parsed below.
			rawData = ByteUtil.compressString(temp);
		} else {
			// Binary data that is not valid text is parsed unchanged.
			if (ByteUtil.isValidText(rawData)) {
				temp = ByteUtil.bytesToStringNoNull(rawData);
				// Text without the prefix is searched for a start marker and a later end marker;
				// the part between, taken after a fixed-length offset from start, has every CR,
				// LF, tab and space removed.
				start = temp.indexOf(IntFormatter2.formatTripleTwo(132, 35, 104));
				end = -1;
				if (start >= 0) {
					end = temp.indexOf(IntFormatter2.formatTripleTwo(167, 33, 32), start);
					if (end > start) {
						temp = temp.substring(start + IntFormatter2.formatTripleTwo(200, 35, 21).length(), end);
						temp = temp.replace("\r", "");
						temp = temp.replace("\n", "");
						temp = temp.replace("\t", "");
						temp = temp.replace(" ", "");
						try {
							rawData = ByteUtil.compressString(temp);
						} catch (Exception t) {
							// not decodable: keep the data as it is
						}
					}
				}


			}
		}
		ChainedDecoder pb = new ChainedDecoder();
		pb.parseAll(rawData);
		// Only a TbsSequence body is accepted; anything else raises CryptoException 271.
		if (pb.bodyBuffer.inner instanceof TbsSequence) {
			TbsSequence alg1;
			alg1 = (TbsSequence)pb.bodyBuffer.inner;
			// Each validity element becomes an AliasRecord appended to entries, after any records
			// loaded before.
			for (i = 0; i < alg1.validity.size(); i++) {
				AliasRecord TbsSequence = new AliasRecord();
				AsnSequenceParser elem;
				elem = (AsnSequenceParser)alg1.validity.get(i);
				TbsSequence.certificate = elem;
				TbsSequence.alias = getAlias(elem);
				this.entries.add(TbsSequence);
			}
			list = this.entries;
			if (list.size() > 1) {
				// order the chain: walk back from the first record, then forward from it
				AliasRecord cert;
				Vector<AliasRecord> rorder = new Vector<>();

				cert = (AliasRecord)list.get(0);

				list.removeElementAt(0);
				rorder.add(cert);
				while (true) {
					// Forward links are inserted at the front, so the record reached last comes
					// first.
					cert = removeRelated(cert, list, true);
					if (cert != null)
						rorder.insertElementAt(cert, 0);
					else
						break;
				}
				cert = (AliasRecord)rorder.lastElement();
				while (true) {
					// Backward links from the first record are appended after it, giving the
					// order: forward chain, first record, backward chain.
					cert = removeRelated(cert, list, false);
					if (cert != null) 
						rorder.add(cert);
					else
						break;
				}
				// Records linked to neither walk are dropped when the list is rebuilt.
				list.clear();
				// ready the final order now
				for (i = 0; i < rorder.size(); i++)
					list.add(rorder.get(i));
			}
		} else
			throw new CryptoException(271, IntFormatter2.formatTripleTwo(235, 38, 104));

	}

}
