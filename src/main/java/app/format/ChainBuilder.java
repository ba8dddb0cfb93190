/*
 * Loads an encoded structure, takes the entries of its validity list and orders them into a linked
 * sequence. Two entries link when one's tag5 element encoding, as hex, equals the other's tag3
 * element encoding. findNext removes each match from the pool, so every entry is placed once.
 * loadChain then builds an EncryptionContext from the first ordered entry.
 */
package app.format;

import java.util.Vector;

public class ChainBuilder {
    public Vector chain = new Vector();
    public EncryptionContext firstEntry;

    public ChainBuilder() {
        byte[] environmentBytes = Environment2.defaultBytes;
        firstEntry = null;
    }

    /**
     * With searchForParent true it returns the pool entry whose tag5 hex equals the source's tag3
     * hex. Otherwise it returns the entry whose tag3 hex equals the source's tag5 hex. It returns
     * null when none matches.
     */
    public final AsnSequenceParser findNext(AsnSequenceParser source, Vector pool,
                                            boolean searchForParent) {
        String targetExtensions = CertUtil.toHex(
                source.sequenceParser.tbs.tag5Parser.reader.elements);
        String sourceValidity = CertUtil.toHex(
                source.sequenceParser.tbs.tag3Parser.reader.elements);
        if (searchForParent) {
            for (int i = 0; i < pool.size(); ++i) {
                AsnSequenceParser candidate = (AsnSequenceParser) pool.get(i);
                String candidateExtensions = CertUtil.toHex(
                        candidate.sequenceParser.tbs.tag5Parser.reader.elements);
                if (sourceValidity.equals(candidateExtensions)) {
                    pool.removeElementAt(i);
                    return candidate;
                }
            }
        } else {
            for (int i = 0; i < pool.size(); ++i) {
                AsnSequenceParser candidate = (AsnSequenceParser) pool.get(i);
                String candidateValidity = CertUtil.toHex(
                        candidate.sequenceParser.tbs.tag3Parser.reader.elements);
                if (targetExtensions.equals(candidateValidity)) {
                    pool.removeElementAt(i);
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * Entries are appended to whatever chain already holds. Entries that never link to the first
     * one are dropped when chain is replaced by the ordered list.
     */
    public void loadChain(byte[] data) {
        ChainedDecoder decoder = new ChainedDecoder();
        decoder.parseAll(data);
        TlvReader root = decoder.bodyBuffer.inner;
        if (!(root instanceof TbsSequence)) {
            throw new CryptoException(0x10f,
                    IntFormatter.formatTriple(0x49e9, 0x26, 0x51));
        }
        TbsSequence params = (TbsSequence) root;
        for (int i = 0; i < params.validity.size(); ++i) {
            chain.add(params.validity.get(i));
        }
        if (chain.size() > 1) {
            Vector ordered = new Vector();
            AsnSequenceParser current = (AsnSequenceParser) chain.get(0);
            chain.removeElementAt(0);
            ordered.add(current);
            // extend towards the front, then towards the back
            while ((current = findNext(current, chain, true)) != null) {
                ordered.insertElementAt(current, 0);
            }
            // Example: pool B, A, C with A.tag5 = B.tag3 and B.tag5 = C.tag3 starts from B,
            // prepends A, then appends C, giving A, B, C.
            current = (AsnSequenceParser) ordered.get(ordered.size() - 1);
            while ((current = findNext(current, chain, false)) != null) {
                ordered.add(current);
            }
            chain.clear();
            for (int i = 0; i < ordered.size(); ++i) {
                chain.add(ordered.get(i));
            }
        }
        firstEntry = chain.size() == 0 ? null :
                new EncryptionContext((AsnSequenceParser) chain.get(0));
    }
}
