/*
 * Holds a list of ProviderContext entries, each with some of certificates, profile, keyStore,
 * session, transport and logger set, and tracks which entry is current. parse hands this selector
 * to CertUtil.loadDocument, and addDescriptor appends a session-only entry. select then searches
 * by hash list and records the matching entry in matchIndex. currentEntry resolves that index,
 * falling back to the first entry, and getEncryptionContext and getDescriptor read the current
 * entry's containers in fixed priority orders.
 */
package app.format;

import java.util.Vector;

/** Resolves which key material (certificate / key / descriptor) a selection string refers to. */
public class TargetSelector {

	/**
	 * Set by parse, only when loadDocument reports the data as cached, to certData decoded as a
	 * string.
	 */
	public String        text = "";
	public TextBuffer    buffer = new TextBuffer();
	/** One entry per crypto object in the current binding set. */
	public Vector        entries = new Vector();
	/** Index into `entries` of the currently selected entry (-1 = use the first). */
	public int           matchIndex = -1;
	/** Status reported by the last parse. */
	public int           parseStatus = -1;
	/* BEGIN METHODS */
	public TargetSelector() {
		byte[] empty = Environment2.EMPTY_BYTES;
	}

	public boolean hasTypeMatch() {
		return (currentEntry() != null && currentEntry().certificates != null);
	}

	/**
	 * Priority: certificates, profile, transport, logger, then keyStore, which differs from
	 * getDescriptor's order.
	 */
	public EncryptionContext getEncryptionContext() {
		ProviderContext e = currentEntry();
		if (e == null) {
			return null;
		}
		if (e.certificates != null) {
			return e.certificates.primaryCert;
		}
		if (e.profile != null) {
			return e.profile.firstEntry;
		}
		if (e.transport != null) {
			return e.transport.keyStore;
		}
		if (e.logger != null) {
			return e.logger.chain;
		}
		return e.keyStore;
	}

	public void select(String hashList) {
		// Cleared first, so an empty, null or "*" list, or a search that throws below, leaves
		// currentEntry() on the first entry.
		matchIndex = -1;
		if (hashList == null || hashList.length() == 0 || hashList.equals("*") || entries.size() == 0) {
			return;
		} else if (entries.size() == 1) {
			// Exactly one crypto object — select the match inside it directly.
			if (((ProviderContext)entries.get(0)).certificates != null) {
				ResponseLoader certs = ((ProviderContext)entries.get(0)).certificates;
				int idx = CertUtil.findCertificateIndex(certs.certificates, hashList);
				if (idx < 0) {
					throw new CryptoException(271, IntFormatter.formatTriple(17384, 54, 96));
				}
				certs.primaryCert = new EncryptionContext((AsnSequenceParser)certs.certificates.get(idx));
				// Load the key named for the matched certificate, if any.
				if (!ByteUtil.isEmpty((String)certs.typeNames.get(idx))) {
					CertUtil.parseKeyInto(certs.error, certs.lookup((String)certs.typeNames.get(idx)));
				}
			}
			if (((ProviderContext)entries.get(0)).profile != null) {
				ChainBuilder traits = ((ProviderContext)entries.get(0)).profile;
				int idx = CertUtil.findCertificateIndex(traits.chain, hashList);
				if (idx < 0) {
					throw new CryptoException(271, IntFormatter.formatTriple(17438, 54, 89));
				}
				traits.firstEntry = new EncryptionContext((AsnSequenceParser)traits.chain.get(idx));
			}
			// Unlike the two searches above, a miss here is ignored instead of throwing.
			if (((ProviderContext)entries.get(0)).logger != null) {
				BundleLoader base = ((ProviderContext)entries.get(0)).logger;
				int idx = CertUtil.findCertificateIndex(base.entries, hashList);
				if (idx >= 0) {
					base.chain = new EncryptionContext((AsnSequenceParser)base.entries.get(idx));
					CertUtil.parseKeyInto(base.store, (String)base.names.get(idx));
				}
			}
		} else {
			// Multiple crypto objects — build a combined list of all certs/keys and search.
			Vector certs = new Vector();
			// owners gets one entry index per certs item, padded after each entry so a flat index
			// maps back to its entry. Example: entry 0 with certificates and keyStore plus entry 1
			// with a session give owners [0,0,1], so a hit at 2 selects entry 1.
			Vector owners = new Vector();
			for (int i = 0; i < entries.size(); i++) {
				ProviderContext e = (ProviderContext)entries.get(i);
				if (e.certificates != null) {
					// Here each container contributes only its currently selected context, not the
					// full lists searched when there is a single entry.
					certs.add(e.certificates.primaryCert.cipher);
				}
				if (e.profile != null) {
					certs.add(e.profile.firstEntry.cipher);
				}
				if (e.keyStore != null) {
					certs.add(e.keyStore.cipher);
				}
				if (e.session != null) {
					certs.add(null);            // descriptor has no cert
				}
				if (e.transport != null) {
					certs.add(e.transport.keyStore);
				}
				if (e.logger != null) {
					certs.add(e.logger.chain);
				}
				while (owners.size() < certs.size()) {
					owners.add(Integer.valueOf(i));
				}
			}
			matchIndex = CertUtil.findCertificateIndex(certs, hashList);
			if (matchIndex < 0) {
				throw new CryptoException(271, IntFormatter.formatTriple(17492, 54, 29));
			}
			matchIndex = ((Integer)owners.get(matchIndex)).intValue();
		}
	}

	public void addDescriptor(HandshakeState desc) {
		ProviderContext e = new ProviderContext();
		e.session = desc;
		entries.add(e);
	}

	/**
	 * One-element arrays act as out parameters: type[0] becomes parseStatus, and cached[0] decides
	 * whether the data is also kept as text and passed to readFileBytes2.
	 */
	public void parse(byte[] certData, String source) {
		int[] type = new int[1];
		boolean[] cached = new boolean[1];
		CertUtil.loadDocument(this, certData, source, buffer, cached, type);
		parseStatus = type[0];
		if (cached[0]) {
			text = ByteUtil.bytesToStringNoNull(certData);
			CertUtil.readFileBytes2(text);
		}
	}

	/**
	 * Priority: session, certificates, profile, keyStore, transport, then logger; null when there
	 * are no entries or none of these is set.
	 */
	public HandshakeState getDescriptor() {
		if (currentEntry() != null && currentEntry().session != null) {
			return currentEntry().session;
		} else if (hasTypeMatch()) {
			return currentEntry().certificates.error;
		} else if (currentEntry() != null && currentEntry().profile != null) {
			return currentEntry().profile.firstEntry.context;
		} else if (currentEntry() != null && currentEntry().keyStore != null) {
			return currentEntry().keyStore.context;
		} else if (currentEntry() != null && currentEntry().transport != null) {
			return currentEntry().transport.config;
		} else if (currentEntry() != null && currentEntry().logger != null) {
			return currentEntry().logger.store;
		}
		return null;
	}

	/** Lists every candidate encryption context across all entries. */
	public Vector getTargets() {
		Vector result = new Vector();
		for (int i = 0; i < entries.size(); i++) {
			ProviderContext e = (ProviderContext)entries.get(i);
			if (e.certificates != null) {
				for (int j = 0; j < e.certificates.certificates.size(); j++) {
					result.add(new EncryptionContext((AsnSequenceParser)e.certificates.certificates.get(j)));
				}
			} else if (e.profile != null) {
				for (int j = 0; j < e.profile.chain.size(); j++) {
					result.add(new EncryptionContext((AsnSequenceParser)e.profile.chain.get(j)));
				}
			} else if (e.keyStore != null) {
				result.add(e.keyStore);
			} else if (e.transport != null && e.transport.keyStore != null) {
				result.add(e.transport.keyStore);
			} else if (e.logger != null) {
				for (int j = 0; j < e.logger.entries.size(); j++) {
					result.add(new EncryptionContext((AsnSequenceParser)e.logger.entries.get(j)));
				}
			}
		}
		return result;
	}

	/**
	 * An out-of-range matchIndex falls back to the first entry; null when there are no entries.
	 */
	public final ProviderContext currentEntry() {
		if (matchIndex >= 0 && matchIndex < entries.size()) {
			return (ProviderContext)entries.get(matchIndex);
		} else {
			return entries.size() > 0 ? (ProviderContext)entries.get(0) : null;
		}
	}
	/* END METHODS */
}
