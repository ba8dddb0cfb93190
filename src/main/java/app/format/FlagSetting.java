/*
 * Message builder whose kind (0 to 13) picks a name and may fall into one of two disjoint kind
 * groups, and whose flags3 bits drive collectFields. collectFields first adds the kind name, then,
 * for a grouped kind with nonzero flags, refills the inherited flags list from a certificate chain
 * that the later bit handlers read. Bit 1 feeds a bracketed quoted list to setAccept, bits 2 and 4
 * transform fingerprints of the first candidate, and bit 8 throws. reset2 restores the defaults
 * and is run by the constructor.
 */
package app.format;

import java.util.Vector;

/** Message builder that adds fields for a selected kind and a set of flag bits. */
public class FlagSetting extends MessageBuilder {
	public int kind;
	/**
	 * Bits 1, 2, 4 and 8 each enable a separate step in collectFields; any other set bit only
	 * matters by making the value nonzero.
	 */
	public int flags3;
	public TextBuffer argBuffer = new TextBuffer();
	public static final String NAME_0 = IntTripleFormatter.formatTriple18(0, 5, 62);
	public static final String NAME_1 = IntTripleFormatter.formatTriple18(5, 5, 69);
	public static final String NAME_2 = IntTripleFormatter.formatTriple18(10, 5, 50);
	public static final String NAME_3 = IntTripleFormatter.formatTriple18(15, 5, 1);
	public static final String NAME_4 = IntTripleFormatter.formatTriple18(20, 5, 51);
	public static final String NAME_5 = IntTripleFormatter.formatTriple18(25, 5, 113);
	public static final String NAME_6 = IntTripleFormatter.formatTriple18(30, 5, 39);
	public static final String NAME_7 = IntTripleFormatter.formatTriple18(35, 5, 22);
	public static final String NAME_8 = IntTripleFormatter.formatTriple18(40, 5, 80);
	public static final String NAME_9 = IntTripleFormatter.formatTriple18(45, 5, 11);
	public static final String NAME_10 = IntTripleFormatter.formatTriple18(50, 5, 121);
	public static final String NAME_11 = IntTripleFormatter.formatTriple18(55, 5, 75);
	public static final String NAME_12 = IntTripleFormatter.formatTriple18(60, 4, 70);
	public static final String NAME_13 = IntTripleFormatter.formatTriple18(64, 6, 16);

	public FlagSetting() {
		reset2();
	}

	/**
	 * Kinds outside 0 to 13 map to the empty string.
	 */
	public String kindName() {
		switch (kind) {
			case 0:  return NAME_0;
			case 1:  return NAME_1;
			case 2:  return NAME_2;
			case 3:  return NAME_3;
			case 4:  return NAME_4;
			case 5:  return NAME_5;
			case 6:  return NAME_6;
			case 7:  return NAME_7;
			case 8:  return NAME_8;
			case 9:  return NAME_9;
			case 10:  return NAME_10;
			case 11:  return NAME_11;
			case 12:  return NAME_12;
			case 13:  return NAME_13;
			default: return "";
		}
	}

	/**
	 * Kinds 0, 1, 2 and 12 belong to neither this group nor the needsPattern group.
	 */
	public boolean isQuoted() {
		return kind == 3 || kind == 4 || kind == 5 || kind == 9 || kind == 10 || kind == 11;
	}

	/* BEGIN ADAPTERS */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	/* END ADAPTERS */

	/* BEGIN METHODS */
	@Override
	public void collectFields(Vector dest) {
		addEntry(dest, IntTripleFormatter.formatTriple18(70, 3, 118), kindName(), 2);
		if (flags3 != 0 && (needsPattern() || isQuoted())) {
			if ((flags3 & 1) != 0 || (flags3 & 2) != 0 || (flags3 & 4) != 0) {
				// Bits 1, 2 and 4 need a labelled pending entry whose certificate was not generated.
				if ((pendingEntry.data != null && pendingEntry.data.generated) || ByteUtil.isEmpty(pendingEntry.getLabel())) {
					throw new CryptoException(205, IntTripleFormatter.formatTriple18(73, 91, 87));
				}
			}
			// The old contents of flags are discarded and each credential in the collected chain
			// adds its data as a raw string, so later steps see only this chain.
			flags.clear();
			Vector certs = new Vector();
			CertUtil.collectChain(pendingEntry, argBuffer.asString(), certs);
			for (int i = 0; i < certs.size(); i++) {
				String hash = ByteUtil.bytesToRawString(((Credential)certs.get(i)).getDataOrBytes());
				flags.items.addElement(hash);
			}
		}
		StringList candidates = flags;
		// Example: candidates A and B give ["A","B"]; brackets are written only when there is at
		// least one candidate.
		if ((flags3 & 1) != 0 && (isQuoted() || needsPattern())) {
			TextBuffer novel = new TextBuffer();
			if (candidates.size() != 0) {
				TextBuffer tmp = new TextBuffer();
				novel.appendChar('[');
				for (int i = 0; i < candidates.size(); i++) {
					if (i > 0) {
						novel.appendChar(',');
					}
					novel.appendChar('"');
					tmp.assign(candidates.getItem(i));
					// Two formatted markers and CRLF pairs are removed and the result trimmed
					// before quoting.
					tmp.replaceAll(TextFormatter.formatTripleB(141, 27, 127), "");
					tmp.replaceAll(TextFormatter.formatTripleB(168, 25, 0), "");
					tmp.replaceAll("\r\n", "");
					tmp.trim();
					novel.append(tmp.asString());
					novel.appendChar('"');
				}
				novel.appendChar(']');
			}
			setAccept(novel.asString());
		}
		if ((flags3 & 2) != 0) {
			// Bits 2 and 4 read only the first candidate.
			transformInto(new Credential(7, candidates.getItem(0), "", "*").data.fingerprint, encoding);
		}
		if ((flags3 & 4) != 0) {
			transformInto(new Credential(7, candidates.getItem(0), "", "*").data.secondFingerprint, language);
		}
		if ((flags3 & 8) != 0) {
			// Bit 8 is checked last, so the steps for the earlier bits have already run when it
			// throws.
			throw new CryptoException(206, IntTripleFormatter.formatTriple18(164, 56, 58));
		}
	}

	public boolean needsPattern() {
		return kind == 6 || kind == 7 || kind == 8 || kind == 13;
	}

	public int getFlags() {
		return flags3;
	}

	public void reset2() {
		reset();
		kind =  0;
		flags3 =  0;
		argBuffer.reset();
	}
	/* END METHODS */
}
