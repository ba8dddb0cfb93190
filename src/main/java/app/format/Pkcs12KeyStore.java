/*
 * Loads a PKCS#12-style store into memory and serves its keys and certificates. setKeyEntry stores
 * the password and parses the data. loadContent walks the content items and decrypts the encrypted
 * ones. readSafeBags then sorts each bag into a certificate record in the inherited entries list
 * or a key entry in entries2. A key entry keeps either the still-encrypted bag or the parsed key,
 * and getPrivateKey and getKeyCount decrypt on demand with the stored password. Key entries are
 * matched by their local key id attribute, with an optional fallback to the first one.
 */
package app.format;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Vector;
import app.format2.AddressUtils;

public class Pkcs12KeyStore extends PemKeyStore {

    /**
     * Holds the algorithm OID of the key last examined by getKeyCount or getPrivateKey.
     */
    public String keyOid = "";
    /**
     * Key entries (ParsedEntry), kept apart from the certificate records in the inherited entries
     * list.
     */
    public Vector entries2 = new Vector();
    /**
     * When set, findEntry returns the first key entry for an alias that matches none.
     */
    public boolean fallbackToFirst = false;

    public Pkcs12KeyStore() {
    }

    public Pkcs12KeyStore(boolean z) {
        this.fallbackToFirst = z;
    }

    /** Returns 1 for RSA, 2 for DSA, 3 and 4 for the other key kinds, -1 when unknown or empty. */
    @Override
    public int getKeyCount() {
        // Only the first key entry is examined. Reading its OID may require decrypting it with the
        // stored password, and keyOid is updated as a side effect.
        if (this.entries2.size() <= 0) {
            return -1;
        }
        ParsedEntry entry = (ParsedEntry) this.entries2.get(0);
        // an unencrypted key bag comes parsed already; an encrypted one is decrypted first
        ContextSequence contextSequence = entry.detail;
        if (entry.attribute != null) {
            byte[] decrypted = decryptWithFallback(entry.attribute.body.value, entry.attribute.header.tag.oidString, entry.attribute.header.content);
            contextSequence = new ContextSequence();
            contextSequence.parseAll(decrypted);
        }
        this.keyOid = contextSequence.serialNumber.tag.oidString;
        if (this.keyOid.equals(KeyConstants.RSA_KEY_OID)) {
            return 1;
        } else {
            if (this.keyOid.equals(KeyConstants.DSA_KEY_OID)) {
                return 2;
            } else if (this.keyOid.equals(KeyConstants.EC_KEY_OID)) {
                return 3;
            } else {
                if (this.keyOid.equals(KeyConstants.EDWARDS_KEY_OID) || this.keyOid.equals(KeyConstants.EDWARDS_ALT_KEY_OID)) {
                    return 4;
                }
                return -1;
            }
        }
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        // The not-found error is thrown before the try, so it is not rewrapped. Every failure
        // inside the try, including parse and key-factory errors, becomes a CryptoException with
        // code 289.
        ParsedEntry foundEntry = findEntry(alias);
        if (foundEntry == null) {
            throw new CryptoException(289, StringDecoder3.decode(655, 27, 29));
        }
        try {
            ContextSequence contextSequence;
            byte[] decrypted;
            CompositeBlock compositeBlock = foundEntry.attribute;
            boolean edwardsKey = false;
            // An encrypted bag yields decrypted PKCS#8 bytes, which are parsed below. An
            // unencrypted bag supplies its parsed structure directly.
            if (compositeBlock != null) {
                decrypted = decryptWithFallback(foundEntry.attribute.body.value, foundEntry.attribute.header.tag.oidString, foundEntry.attribute.header.content);
                contextSequence = null;
            } else if (foundEntry.detail != null) {
                contextSequence = foundEntry.detail;
                decrypted = null;
            } else {
                decrypted = null;
                contextSequence = null;
            }
            if (contextSequence == null) {
                contextSequence = new ContextSequence();
                contextSequence.parseAll(decrypted);
            }
            this.keyOid = contextSequence.serialNumber.tag.oidString;
            if (this.keyOid.equals(KeyConstants.RSA_KEY_OID)) {
                // The private-key octet string holds an integer sequence. Its eight values are
                // passed in RSAPrivateCrtKeySpec order: modulus, public and private exponents, the
                // two primes, their CRT exponents and the coefficient.
                SequenceDecoder sequenceDecoder = new SequenceDecoder();
                sequenceDecoder.parseAll(contextSequence.signatureAlgorithm.value);
                return AsymmetricKeyHolder.getKeyFactory(StringDecoder3.decode(682, 3, 81), this.providerName).generatePrivate(new RSAPrivateCrtKeySpec(new BigInteger(1, sequenceDecoder.version.value), new BigInteger(1, sequenceDecoder.nameField.value), new BigInteger(1, sequenceDecoder.valueField.value), new BigInteger(1, sequenceDecoder.flagsField.value), new BigInteger(1, sequenceDecoder.lengthField.value), new BigInteger(1, sequenceDecoder.checksumField.value), new BigInteger(1, sequenceDecoder.tagField.value), new BigInteger(1, sequenceDecoder.reserved.value)));
            }
            if (this.keyOid.equals(KeyConstants.DSA_KEY_OID)) {
                // p, q and g come from the algorithm parameters, and x from the integer inside the
                // private-key octet string, matching DSAPrivateKeySpec(x, p, q, g).
                CascadeCodec cascadeCodec = new CascadeCodec();
                cascadeCodec.parseAll(contextSequence.serialNumber.content.toBytes());
                TlvReader integerReader = new IntegerValue();
                integerReader.parseAll(contextSequence.signatureAlgorithm.value);
                return AsymmetricKeyHolder.getKeyFactory(StringDecoder3.decode(685, 3, 7), this.providerName).generatePrivate(new DSAPrivateKeySpec(new BigInteger(1, integerReader.value), new BigInteger(1, cascadeCodec.firstValue.value), new BigInteger(1, cascadeCodec.secondValue.value), new BigInteger(1, cascadeCodec.thirdValue.value)));
            } else if (this.keyOid.equals(KeyConstants.EC_KEY_OID)) {
                HandshakeState handshakeState = new HandshakeState();
                // a key from an unencrypted bag is encoded again, as PKCS#8
                CertUtil.readPrivateKey(handshakeState, decrypted != null ? decrypted : contextSequence.toBytes());
                return CertUtil.createKeyParams(handshakeState, this.providerName).privateKey;
            } else {
                if (this.keyOid.equals(KeyConstants.EDWARDS_KEY_OID) || this.keyOid.equals(KeyConstants.EDWARDS_ALT_KEY_OID)) {
                    edwardsKey = true;
                }
                // Any other OID yields null rather than an error.
                if (!edwardsKey) {
                    return null;
                }
                HandshakeState handshakeState2 = new HandshakeState();
                CertUtil.readPrivateKey(handshakeState2, decrypted != null ? decrypted : contextSequence.toBytes());
                return CertUtil.createKeyParams(handshakeState2, this.providerName).privateKey;
            }
        } catch (Exception e) {
            throw new CryptoException(289, StringDecoder3.decode(688, 27, 118));
        }
    }

    public final ParsedEntry findEntry(String alias) {
        // Compares the alias with each key entry's local key id string; the first match wins.
        for (int i = 0; i < this.entries2.size(); i++) {
            ParsedEntry parsedEntry = (ParsedEntry) this.entries2.get(i);
            if (parsedEntry.name.equals(alias)) {
                return parsedEntry;
            }
        }
        // For example, with fallbackToFirst set and two key entries, an unknown alias returns the
        // first entry. With the flag clear, or with no entries, the result is null.
        if (!this.fallbackToFirst || this.entries2.size() <= 0) {
            return null;
        }
        return (ParsedEntry) this.entries2.get(0);
    }

    public final void readSafeBags(byte[] encoded) {
        // The type of each bag's inner value decides its role. A certificate bag becomes an
        // AliasRecord, an encrypted key bag becomes a ParsedEntry holding attribute, and a plain
        // key bag becomes a ParsedEntry holding detail; any other bag is ignored. Each record
        // copies the local key id and friendly name attributes.
        ItemListBlock itemListBlock = new ItemListBlock();
        itemListBlock.parseAll(encoded);
        for (int i = 0; i < itemListBlock.size(); i++) {
            MessageDecoder messageDecoder = (MessageDecoder) itemListBlock.get(i);
            if (messageDecoder.body.inner instanceof KeyedSequence) {
                KeyedSequence keyedSequence = (KeyedSequence) messageDecoder.body.inner;
                // Certificate bags with any other certificate OID are skipped.
                if (keyedSequence.header.oidString.equals(KeyConstants.X509_CERT_OID)) {
                    AsnSequenceParser asnSequenceParser = new AsnSequenceParser();
                    asnSequenceParser.parseAll(((FallbackNode) keyedSequence.body.inner).value);
                    AliasRecord aliasRecord = new AliasRecord();
                    aliasRecord.alias = getAttributeString(messageDecoder.trailer.elements, KeyConstants.LOCAL_KEY_ID_OID);
                    aliasRecord.label = getAttributeString(messageDecoder.trailer.elements, KeyConstants.FRIENDLY_NAME_OID);
                    aliasRecord.certificate = asnSequenceParser;
                    this.entries.add(aliasRecord);
                }
            } else if (messageDecoder.body.inner instanceof CompositeBlock) {
                ParsedEntry parsedEntry = new ParsedEntry();
                parsedEntry.name = getAttributeString(messageDecoder.trailer.elements, KeyConstants.LOCAL_KEY_ID_OID);
                parsedEntry.value = getAttributeString(messageDecoder.trailer.elements, KeyConstants.FRIENDLY_NAME_OID);
                parsedEntry.attribute = (CompositeBlock) messageDecoder.body.inner;
                this.entries2.add(parsedEntry);
            } else if (messageDecoder.body.inner instanceof ConfigDefaults) {
                ParsedEntry parsedEntry2 = new ParsedEntry();
                parsedEntry2.name = getAttributeString(messageDecoder.trailer.elements, KeyConstants.LOCAL_KEY_ID_OID);
                parsedEntry2.value = getAttributeString(messageDecoder.trailer.elements, KeyConstants.FRIENDLY_NAME_OID);
                parsedEntry2.detail = (ConfigDefaults) messageDecoder.body.inner;
                this.entries2.add(parsedEntry2);
            }
        }
    }

    public final String getAttributeString(Vector attributes, String oid) {
        // The first attribute with the given OID and the expected tag wins. One with the OID but a
        // different tag is passed over and the search continues. If nothing matches, the result is
        // an empty string.
        for (int i = 0; i < attributes.size(); i++) {
            ProtocolExtension protocolExtension = (ProtocolExtension) attributes.get(i);
            if (protocolExtension.header.oidString.equals(oid)) {
                TlvReader tlvReader = protocolExtension.body.get(0);
                byte[] raw = tlvReader.value;
                // A local key id stored with tag 4 is converted by ByteUtil.readIntBE and returned
                // as its decimal string.
                if (oid.equals(KeyConstants.LOCAL_KEY_ID_OID) && tlvReader.expectedTag == 4) {
                    return ConfigLoader.newBuilder("").append(ByteUtil.readIntBE(raw, 0, raw.length)).toString();
                } else if (!oid.equals(KeyConstants.FRIENDLY_NAME_OID) || tlvReader.expectedTag != 30) {
                    continue;
                } else {
                    // A friendly name with tag 30 is decoded through
                    // ByteUtil.decodeAllWithCharsetName.
                    String decoded = ByteUtil.decodeAllWithCharsetName(raw, StringDecoder3.decode(87, 8, 42));
                    // strip trailing NUL characters
                    while (decoded.length() > 0 && decoded.charAt(decoded.length() - 1) == 0) {
                        decoded = decoded.substring(0, decoded.length() - 1);
                    }
                    return decoded;
                }
            }
        }
        return "";
    }

    public final byte[] decryptKey(byte[] data, String algorithmOid, TlvReader params) {
        // There are two paths. One OID selects a scheme whose parameters name a key-derivation
        // function and a cipher. Every other OID takes the path where the OID itself fixes the
        // cipher and the key size.
        int keyBits;
        if (algorithmOid.equals(StringDecoder3.decode(95, 21, 21))) {
            BerBuffer berBuffer = new BerBuffer(params.value);
            // The first sequence's second element supplies the salt, the iteration count and the
            // OID tested at the next branch. The second sequence supplies the cipher OID and the
            // IV.
            BerBuffer schemeParams = berBuffer.subReaderAt(0);
            BerBuffer kdfParams = schemeParams.subReaderAt(1);
            byte[] salt = kdfParams.readContent();
            int iterations = kdfParams.readByteArray();
            String kdfOid = kdfParams.subReader().readOid();
            BerBuffer cipherParams = berBuffer.subReaderAt(1);
            String cipherOid = cipherParams.readOid();
            byte[] iv = cipherParams.readContent();
            // Only one derivation OID and three cipher OIDs are accepted. Anything else throws a
            // CryptoException with code 271 that names the OID.
            if (kdfOid.equals(StringDecoder3.decode(116, 18, 106))) {
                String algorithm = StringDecoder3.decode(134, 10, 36);
                String cipherName;
                if (cipherOid.equals(StringDecoder3.decode(236, 23, 113))) {
                    cipherName = StringDecoder3.decode(259, 11, 51);
                } else if (cipherOid.equals(StringDecoder3.decode(270, 22, 51))) {
                    cipherName = StringDecoder3.decode(292, 11, 2);
                } else if (cipherOid.equals(StringDecoder3.decode(303, 18, 70))) {
                    cipherName = StringDecoder3.decode(321, 12, 81);
                } else {
                    throw new CryptoException(271, StringDecoder3.decode(333, 98, 1) + cipherOid);
                }
                return CertUtil.applyCipher(data, this.password, cipherName, salt, false, algorithm, iterations, iv);
            }
            throw new CryptoException(271, StringDecoder3.decode(144, 92, 20) + kdfOid);
        }
        // Key size per OID: the 128-bit stream OID and both 128-bit block or variable OIDs give
        // 128, the 192-bit block OID gives 192, both 40-bit OIDs give 40, and any other OID gives
        // 0.
        String streamOid = KeyConstants.PBE_STREAM_128_OID;
        if (algorithmOid.equals(streamOid)) {
            keyBits = 128;
        } else {
            String shortStreamOid = KeyConstants.PBE_STREAM_40_OID;
            keyBits = 40;
            if (algorithmOid.equals(shortStreamOid)) {
                keyBits = 40;
            } else if (algorithmOid.equals(KeyConstants.PBE_BLOCK_192_OID)) {
                keyBits = 192;
            } else if (algorithmOid.equals(KeyConstants.PBE_BLOCK_128_OID) || algorithmOid.equals(KeyConstants.PBE_VARIABLE_128_OID)) {
                keyBits = 128;
            } else if (!algorithmOid.equals(KeyConstants.PBE_VARIABLE_40_OID)) {
                keyBits = 0;
            }
        }
        byte[] encodedParams = params.toBytes();
        HeaderBodyElement headerBodyElement = new HeaderBodyElement();
        headerBodyElement.parseAll(encodedParams);
        KeyDeriver keyDeriver = new KeyDeriver();
        // The salt comes from the parameter header. The key is keyBits / 8 bytes (for example 24
        // for 192 bits, 5 for 40), and an 8-byte IV is derived separately.
        keyDeriver.salt = headerBodyElement.header.value;
        keyDeriver.transform = StringDecoder3.decode(431, 4, 16);
        keyDeriver.passphrase = this.password;
        try {
            byte[] key = keyDeriver.deriveWithZeroes(headerBodyElement.body.value3, keyBits / 8);
            byte[] iv = keyDeriver.deriveDefault(headerBodyElement.body.value3, 8);
            // Dispatch works as follows. The two variable OIDs use an engine whose key size is set
            // from keyBits. The two block OIDs use another engine. The stream OIDs XOR an RC4
            // keystream over a copy of the data. An unrecognised OID returns EMPTY_BYTES.
            if (!algorithmOid.equals(streamOid)) {
                String shortStreamOid = KeyConstants.PBE_STREAM_40_OID;
                if (!algorithmOid.equals(shortStreamOid)) {
                    if (!algorithmOid.equals(KeyConstants.PBE_BLOCK_192_OID) && !algorithmOid.equals(KeyConstants.PBE_BLOCK_128_OID)) {
                        if (algorithmOid.equals(KeyConstants.PBE_VARIABLE_128_OID) || algorithmOid.equals(KeyConstants.PBE_VARIABLE_40_OID)) {
                            BlockCipherEngine engine = CryptoUtils.parseKey(StringDecoder3.decode(502, 3, 29));
                            engine.direction = 2;
                            engine.mode = 1;
                            engine.setKeySize(keyBits);
                            return engine.newEncryptor(key, iv).finish(data, 0, data.length);
                        }
                        return EMPTY_BYTES;
                    }
                    BlockCipherEngine engine2 = CryptoUtils.parseKey(StringDecoder3.decode(498, 4, 8));
                    engine2.direction = 2;
                    engine2.mode = 1;
                    return engine2.newEncryptor(key, iv).finish(data, 0, data.length);
                }
            }
            // When the inherited japaneseLocale flag is set, the stream ciphers are refused.
            if (japaneseLocale) {
                throw new LicenseException(StringDecoder3.decode(435, 63, 33));
            }
            RC4 keyStream = new RC4();
            keyStream.setKey(key);
            byte[] plain = ByteUtil.copyBytes(data);
            CipherAlgorithm.xorKeyStream(plain, keyStream);
            return plain;
        } catch (Exception e) {
            // Failures in derivation or decryption are wrapped here with code 271 and the cause.
            // Errors on the first path propagate unwrapped.
            throw new CryptoException(e, 271, StringDecoder3.decode(505, 69, 104));
        }
    }

    public final void loadContent(byte[] encoded) {
        // The outer content must be an octet string holding a list of content items. Any other
        // content type leaves the list empty, and nothing is loaded.
        TaggedSequence taggedSequence = new TaggedSequence();
        taggedSequence.parseAll(encoded);
        ContainerBlock containerBlock = new ContainerBlock();
        TlvReader content = taggedSequence.valueElement.bodyBuffer.inner;
        if (content instanceof BerConstructedString) {
            containerBlock.parseAll(((BerConstructedString) content).value);
        }
        for (int i = 0; i < containerBlock.size(); i++) {
            // A plain item holds the bags directly. An encrypted item carries an algorithm OID,
            // parameters and ciphertext, and is decrypted with the store password first. Items of
            // other types are skipped.
            TlvReader itemContent = ((ChainedDecoder) containerBlock.get(i)).bodyBuffer.inner;
            if (itemContent instanceof BerConstructedString) {
                readSafeBags(((BerConstructedString) itemContent).value);
            } else if (itemContent instanceof NestedSequence) {
                NestedSequence nestedSequence = (NestedSequence) itemContent;
                readSafeBags(decryptWithFallback(nestedSequence.bodyElement.trailer.value, nestedSequence.bodyElement.body.tag.oidString, nestedSequence.bodyElement.body.content));
            }
        }
    }

    @Override
    public String getAlias(String alias) {
        ParsedEntry foundEntry = findEntry(alias);
        // Returns the matched key entry's friendly name, or an empty string when there is no
        // match.
        return foundEntry == null ? "" : foundEntry.value;
    }

    /** Decrypts and, when the result is not well-formed and the password is empty, retries once. */
    public final byte[] decryptWithFallback(byte[] data, String algorithmOid, TlvReader params) {
        byte[] decrypted = decryptKey(data, algorithmOid, params);
        String currentPassword = this.password;
        String emptyPassword = "";
        if ((currentPassword.equals("") || this.password.equals("")) && !BerBuffer.isWellFormed(decrypted)) {
            String savedPassword = this.password;
            try {
                this.password = savedPassword.equals("") ? "" : emptyPassword;
                byte[] retried = decryptKey(data, algorithmOid, params);
                if (BerBuffer.isWellFormed(retried)) {
                    decrypted = retried;
                }
            } catch (Exception e) {
                // a failed retry keeps the first result
            } finally {
                // Restoring in finally leaves this.password as the caller set it, even if the
                // retry throws.
                this.password = savedPassword;
            }
        }
        return decrypted;
    }

    @Override
    public boolean containsAlias(String alias) {
        return findEntry(alias) != null;
    }

    @Override
    public void load(TlsConnection tlsConnection) {
        // Each certificate is registered with its encoded form wrapped by ByteUtil.buildKeyBlock,
        // a hex form of a tbs element, its alias, its fingerprint, and whether a key entry exists
        // for its local key id. With fallbackToFirst set and any key entry present, that last flag
        // is true for every certificate.
        for (int i = 0; i < this.entries.size(); i++) {
            AsnSequenceParser asnSequenceParser = ((AliasRecord) this.entries.get(i)).certificate;
            tlsConnection.registerIssuer(ByteUtil.buildKeyBlock(getEncoded(asnSequenceParser), StringDecoder3.decode(715, 11, 78)), CertUtil.toHex(asnSequenceParser.sequenceParser.tbs.tag5Parser.reader.elements), getCertAlias(asnSequenceParser), getFingerprint(asnSequenceParser), containsAlias(((AliasRecord) this.entries.get(i)).alias));
        }
    }

    @Override
    public PublicKey getPublicKey(String alias, byte[] encoded) {
        AliasRecord aliasRecord = null;
        // Every record is checked and the last match wins. Either "*", the alias as a substring of
        // the certificate name, or byte equality with encoded selects a record; for example, "*"
        // picks the last record.
        for (int i = 0; i < this.entries.size(); i++) {
            AliasRecord candidate = (AliasRecord) this.entries.get(i);
            if (alias.equals("*") || PemKeyStore.getAlias(candidate.certificate).indexOf(alias) > -1) {
                aliasRecord = candidate;
            }
            if (ByteUtil.bytesEqual(encoded, getEncoded(candidate.certificate))) {
                aliasRecord = candidate;
            }
        }
        if (aliasRecord == null) {
            return null;
        }
        return getPublicKey(aliasRecord.certificate);
    }

    @Override
    public void setKeyEntry(int type, byte[] data, String password) {
        // The password stays on the instance for later on-demand decryption in getPrivateKey and
        // getKeyCount.
        this.password = password;
        ByteUtil.copyBytes(data);
        this.storeType = type;
        // Type 2 treats data as a file name and loads the bytes from that file. A null or empty
        // result, like empty data for other types, leaves the store empty without an error.
        if (type == 2) {
            data = CertUtil.readFileBytes2(ByteUtil.bytesToStringNoNull(data));
            if (data == null || data.length == 0) {
                return;
            }
        } else if (data.length == 0) {
            return;
        }
        // Data with no high-bit byte is taken as a text form and converted with ByteUtil.transform
        // mode 1 before parsing. Otherwise it is parsed as binary.
        byte[] der = !ByteUtil.containsHighBit(data) ? ByteUtil.transform(1, data, 0, data.length) : data;
        try {
            loadContent(der);
        } catch (CryptoException e) {
            // Only a CryptoException is rewrapped with a load message; other runtime failures
            // propagate unchanged.
            throw new CryptoException(e, StringDecoder3.decode(0, 87, 88));
        }
    }

    @Override
    public String encryptString(String alias, byte[] encoded) {
        AliasRecord aliasRecord = null;
        // Uses the same last-match-wins selection as getPublicKey, but the alias and the
        // certificate name both pass through CertUtil.normalizeDn before the substring test.
        for (int i = 0; i < this.entries.size(); i++) {
            AliasRecord candidate = (AliasRecord) this.entries.get(i);
            if (alias.equals("*") || CertUtil.normalizeDn(PemKeyStore.getAlias(candidate.certificate)).indexOf(CertUtil.normalizeDn(alias)) > -1) {
                aliasRecord = candidate;
            }
            if (ByteUtil.bytesEqual(encoded, getEncoded(candidate.certificate))) {
                aliasRecord = candidate;
            }
        }
        if (aliasRecord == null) {
            return null;
        }
        // Returns CertUtil.encodeKey of the tag6Parser element of the selected certificate's tbs
        // part.
        return CertUtil.encodeKey(aliasRecord.certificate.sequenceParser.tbs.tag6Parser.toBytes());
    }
}
