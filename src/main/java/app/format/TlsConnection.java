/*
 * Keeps certificate and connection settings plus one client credential, and exposes them through
 * runCommand as named get and set commands, passing unmatched keys to Environment2. perform runs a
 * numbered operation, and serverHello holds that number under lock so only one runs at a time.
 * Operation 2 loads a key store chosen by createKeyStore, and operation 3 reports the credential's
 * X.509 certificates through addCertificate. Errors raised during an operation are recorded and
 * then rethrown by rethrowPending once serverHello is reset. log, addCertificate and
 * registerIssuer forward to the listener when one is set, and the last two append tab-separated
 * lines to certificateLog.
 */
package app.format;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Vector;

public class TlsConnection extends Environment2 {
    /**
     * Tag attached to createKeyStore's level-1 log messages.
     */
    public static final String logTag = Strings.decode(0, 4, 106);
    /**
     * Number of the running operation, or 0 when idle; perform sets it only while holding lock.
     */
    public int serverHello = 0;
    public Credential clientSignature = null;
    /**
     * Selects the key store implementation in createKeyStore; the default 4 picks KeyStoreManager.
     */
    public int protocolVersion = 4;
    public byte[] handshakeData = Environment2.EMPTY_BYTES;
    public String version = "";
    /**
     * Starts null; addCertificate and registerIssuer append to it unconditionally, so it must be
     * assigned before either runs.
     */
    public StringBuffer certificateLog = null;
    public int validityDays = 365;
    public int validityOffset = 0;
    public String firstSetting = Strings.decode(4, 6, 83);
    public String secondSetting = Strings.decode(10, 3, 116);
    public int cipherSuite = 2048;
    public String serverCertificate = "";
    public byte[] serverRandom = Environment2.EMPTY_BYTES;
    public boolean serverVerifyData = false;
    public String labelText = "";
    public int version2 = 0;
    public String extraText = "";
    public String firstCode = Strings.decode(13, 3, 24);
    public String secondCode = Strings.decode(16, 3, 71);
    public boolean optionEnabled = false;
    /**
     * Holds stored HandshakeState entries; runCommand replaces them by their source attribute.
     */
    public TargetSelector selector = new TargetSelector();
    /**
     * Highest level that log forwards; createKeyStore dumps key data only when this is at least 3.
     */
    public int logPort = 1;
    /**
     * Set only when the constructor's first argument is a Listener; log and addCertificate cast it
     * to ListenerImpl.
     */
    public Listener listener = null;

    /**
     * The second argument goes to Environment2; a first argument that is not a Listener leaves
     * listener null, so log output is dropped.
     */
    public TlsConnection(Object obj, Object obj2) {
        super(obj2);
        new Vector<>();
        if (obj instanceof Listener) {
            this.listener = (Listener) obj;
        }
    }

    /**
     * Tests the entry against each command key in turn and handles the first match. A bare entry
     * is a query that returns the current value as text; otherwise the value is stored and "" is
     * returned. Keys tested together with entry.bare are read-only: a non-bare entry for them
     * skips that branch and keeps matching, ending at Environment2 if nothing else matches.
     */
    @Override // app.format.Environment2
    public String runCommand(IniEntry entry) {
        String encodeKeyString;
        boolean wasInitialized;
        // A non-bare entry returns "" and stores nothing. A query gives the alias of the
        // credential's data, or "" when the credential or its data is missing.
        if (entry.matchesKey(Strings.decode(2258, 16, 36))) {
            if (!entry.bare) {
                encodeKeyString = "";
            } else if (this.clientSignature != null) {
                encodeKeyString = this.clientSignature.data != null ? this.clientSignature.data.alias : "";
            } else {
                encodeKeyString = "";
            }
            return encodeKeyString;
        }
        // Integer settings are printed with StringBuilder on query and parsed by asInt on set; the
        // same shape repeats for validityOffset and cipherSuite.
        if (entry.matchesKey(Strings.decode(2274, 16, 40))) {
            if (entry.bare) {
                return new StringBuilder("").append(this.validityDays).toString();
            }
            this.validityDays = entry.asInt();
            return "";
        }
        if (entry.matchesKey(Strings.decode(2290, 18, 59))) {
            if (entry.bare) {
                return new StringBuilder("").append(this.validityOffset).toString();
            }
            this.validityOffset = entry.asInt();
            return "";
        }
        if (entry.matchesKey(Strings.decode(2308, 13, 54))) {
            if (entry.bare) {
                return new StringBuilder("").append(this.cipherSuite).toString();
            }
            this.cipherSuite = entry.asInt();
            return "";
        }
        if (entry.matchesKey(Strings.decode(2321, 22, 52))) {
            if (entry.bare) {
                return this.firstSetting;
            }
            // A missing value is stored as "", so later queries never return null here; firstCode,
            // secondCode and the text fields below store the value as given, null included.
            String str2 = entry.value;
            if (str2 == null) {
                str2 = "";
            }
            this.firstSetting = str2;
            return "";
        }
        if (entry.matchesKey(Strings.decode(2343, 22, 20))) {
            if (entry.bare) {
                return this.secondSetting;
            }
            String str3 = entry.value;
            this.secondSetting = str3 != null ? str3 : "";
            return "";
        }
        // globalOption is static on CertUtil, so setting it here affects every connection.
        if (entry.matchesKey(Strings.decode(2365, 9, 120))) {
            if (entry.bare) {
                return new StringBuilder("").append(CertUtil.globalOption).toString();
            }
            CertUtil.globalOption = entry.asInt();
            return "";
        }
        // Without a credential a query answers "0" and a set changes nothing.
        if (entry.matchesKey(Strings.decode(2374, 14, 76))) {
            if (entry.bare) {
                return this.clientSignature == null ? "0" : new StringBuilder("").append(this.clientSignature.getKeyUsage()).toString();
            }
            if (this.clientSignature == null) {
                return "";
            }
            // setKeyUsage runs with initialized forced to true, and the previous flag is restored
            // on return and on exception, so a flag that was false before is false after.
            wasInitialized = this.clientSignature.initialized;
            try {
                this.clientSignature.initialized = true;
                this.clientSignature.setKeyUsage(entry.asInt());
                this.clientSignature.initialized = wasInitialized;
                return "";
            } catch (Throwable th) {
                this.clientSignature.initialized = wasInitialized;
                throw th;
            }
        }
        // Same key usage as the branch above, but as text converted by CertUtil in both
        // directions.
        if (entry.matchesKey(Strings.decode(2388, 9, 58))) {
            if (entry.bare) {
                return this.clientSignature == null ? "" : CertUtil.keyUsageToString(this.clientSignature.getKeyUsage());
            }
            if (this.clientSignature == null) {
                return "";
            }
            wasInitialized = this.clientSignature.initialized;
            try {
                this.clientSignature.initialized = true;
                this.clientSignature.setKeyUsage(CertUtil.parseKeyUsage(entry.value));
                this.clientSignature.initialized = wasInitialized;
                return "";
            } catch (Throwable th2) {
                this.clientSignature.initialized = wasInitialized;
                throw th2;
            }
        }
        // A query returns the credential's encoded string, while a set changes its description
        // under the same initialized override as above.
        if (entry.matchesKey(Strings.decode(2397, 15, 19))) {
            if (entry.bare) {
                return this.clientSignature == null ? "" : this.clientSignature.getEncodedString();
            }
            if (this.clientSignature == null) {
                return "";
            }
            wasInitialized = this.clientSignature.initialized;
            try {
                this.clientSignature.initialized = true;
                this.clientSignature.setDescription(entry.value);
                this.clientSignature.initialized = wasInitialized;
                return "";
            } catch (Throwable th3) {
                this.clientSignature.initialized = wasInitialized;
                throw th3;
            }
        }
        // Read-only; the signature bytes are decoded to text, or "" without a credential.
        if (entry.matchesKey(Strings.decode(2412, 20, 97)) && entry.bare) {
            return this.clientSignature != null ? ByteUtil.decodeToString(this.clientSignature.getSignature()) : "";
        }
        // Answers "true" only when the credential and its data both exist and data.generated is
        // set; otherwise "false".
        if (entry.matchesKey(Strings.decode(2432, 15, 35)) && entry.bare) {
            StringBuilder builder = new StringBuilder("");
            boolean marked = false;
            if (this.clientSignature != null) {
                BlockInfo signatureData = this.clientSignature.data;
                marked = signatureData != null && signatureData.generated;
            }
            return builder.append(marked).toString();
        }
        if (entry.matchesKey(Strings.decode(2447, 23, 88))) {
            if (entry.bare) {
                return this.secondCode;
            }
            this.secondCode = entry.value;
            return "";
        }
        if (entry.matchesKey(Strings.decode(2470, 12, 41))) {
            if (entry.bare) {
                return this.firstCode;
            }
            this.firstCode = entry.value;
            return "";
        }
        if (entry.matchesKey(Strings.decode(2482, 11, 83))) {
            if (entry.bare) {
                return this.serverCertificate;
            }
            this.serverCertificate = entry.value;
            return "";
        }
        // This key and the next return the same text; when ByteUtil.containsHighBit reports true,
        // serverRandom is first passed through transformBytes with mode 8.
        if (entry.matchesKey(Strings.decode(2493, 12, 70)) && entry.bare) {
            return ByteUtil.bytesToString(ByteUtil.containsHighBit(this.serverRandom) ? ByteUtil.transformBytes(8, this.serverRandom) : this.serverRandom);
        }
        if (entry.matchesKey(Strings.decode(2505, 9, 38)) && entry.bare) {
            return ByteUtil.bytesToString(ByteUtil.containsHighBit(this.serverRandom) ? ByteUtil.transformBytes(8, this.serverRandom) : this.serverRandom);
        }
        // Four keys share this shape over the credential's provider table: a query without a
        // credential gives "", but a set without one throws code 202.
        if (entry.matchesKey(Strings.decode(2514, 12, 94))) {
            if (entry.bare) {
                return this.clientSignature != null ? (String) this.clientSignature.getProviderTable().get(Strings.decode(2526, 9, 43)) : "";
            }
            if (this.clientSignature == null) {
                throw new CryptoException(202, Strings.decode(2535, 69, 102));
            }
            this.clientSignature.getProviderTable().put(Strings.decode(2604, 9, 68), entry.value);
            return "";
        }
        if (entry.matchesKey(Strings.decode(2613, 8, 74))) {
            if (entry.bare) {
                return this.clientSignature != null ? (String) this.clientSignature.getProviderTable().get(Strings.decode(2621, 9, 28)) : "";
            }
            if (this.clientSignature == null) {
                throw new CryptoException(202, Strings.decode(2630, 69, 50));
            }
            this.clientSignature.getProviderTable().put(Strings.decode(2699, 9, 47), entry.value);
            return "";
        }
        if (entry.matchesKey(Strings.decode(2708, 9, 57))) {
            if (entry.bare) {
                return this.clientSignature != null ? (String) this.clientSignature.getProviderTable().get(Strings.decode(2717, 13, 125)) : "";
            }
            if (this.clientSignature == null) {
                throw new CryptoException(202, Strings.decode(2730, 69, 18));
            }
            this.clientSignature.getProviderTable().put(Strings.decode(2799, 13, 65), entry.value);
            return "";
        }
        if (entry.matchesKey(Strings.decode(2812, 6, 44))) {
            if (entry.bare) {
                return this.clientSignature != null ? (String) this.clientSignature.getProviderTable().get(Strings.decode(2818, 9, 1)) : "";
            }
            if (this.clientSignature == null) {
                throw new CryptoException(202, Strings.decode(2827, 69, 60));
            }
            this.clientSignature.getProviderTable().put(Strings.decode(2896, 9, 102), entry.value);
            return "";
        }
        // Stored through asBoolean and printed as "true" or "false".
        if (entry.matchesKey(Strings.decode(2905, 12, 119))) {
            if (entry.bare) {
                return new StringBuilder("").append(this.optionEnabled).toString();
            }
            this.optionEnabled = entry.asBoolean();
            return "";
        }
        // Read-only, and a query always returns "".
        if (entry.matchesKey(Strings.decode(2917, 16, 93)) && entry.bare) {
            return "";
        }
        if (entry.matchesKey(Strings.decode(2933, 6, 95))) {
            // A query scans the selector entries in order and formats the first session whose
            // attribute equals the decoded source name, or returns "" if none matches.
            if (entry.bare) {
                TargetSelector targets = this.selector;
                String source = Strings.decode(2939, 6, 70);
                HandshakeState found = null;
                for (int i = 0; i < targets.entries.size(); i++) {
                    HandshakeState candidate = ((ProviderContext) targets.entries.get(i)).session;
                    if (candidate != null && candidate.getAttribute().equals(source)) {
                        found = candidate;
                        break;
                    }
                }
                return found != null ? CertUtil.formatKey(found) : "";
            }
            // A set parses the value into a fresh state; a parse failure or incomplete key data
            // throws code 202 before the selector is touched, so stored entries stay unchanged.
            HandshakeState handshakeState = new HandshakeState();
            try {
                CertUtil.parseKeyInto(handshakeState, entry.value);
            } catch (Exception e) {
                throw new CryptoException(202, Strings.decode(2945, 16, 8) + CryptoException.describeCause(e));
            }
            if (!handshakeState.hasCompleteKeyData()) {
                throw new CryptoException(202, Strings.decode(2961, 41, 15));
            }
            // Drops the first stored key of the same source before adding the new one.
            TargetSelector targets = this.selector;
            String source = Strings.decode(3002, 6, 124);
            for (int i = 0; i < targets.entries.size(); i++) {
                HandshakeState existing = ((ProviderContext) targets.entries.get(i)).session;
                if (existing != null && existing.getAttribute().equals(source)) {
                    targets.entries.removeElementAt(i);
                    break;
                }
            }
            String sourceValue = Strings.decode(3008, 6, 83);
            // Records the source value in the new state's attributes before it is added to the
            // selector.
            handshakeState.attributes.put(Strings.decodeSecondary(21039, 12, 84), sourceValue);
            this.selector.addDescriptor(handshakeState);
            return "";
        }
        // Read-only; returns "" unless the selector's descriptor exists and has complete key data,
        // else two lines joined by CRLF: the encrypted export made with an empty string argument,
        // then the encoded key string.
        if (entry.matchesKey(Strings.decode(3014, 10, 1)) && entry.bare) {
            if (this.selector.getDescriptor() == null || !this.selector.getDescriptor().hasCompleteKeyData()) {
                return "";
            }
            return CertUtil.exportEncrypted(this.selector.getDescriptor(), "") + "\r\n" + CertUtil.encodeKeyString(this.selector.getDescriptor());
        }
        if (entry.matchesKey(Strings.decode(3024, 22, 115))) {
            if (entry.bare) {
                return this.labelText;
            }
            this.labelText = entry.value;
            return "";
        }
        if (entry.matchesKey(Strings.decode(3046, 17, 64))) {
            if (entry.bare) {
                return new StringBuilder("").append(this.version2).toString();
            }
            this.version2 = entry.asInt();
            return "";
        }
        if (entry.matchesKey(Strings.decode(3063, 23, 56))) {
            if (entry.bare) {
                return this.extraText;
            }
            this.extraText = entry.value;
            return "";
        }
        if (entry.matchesKey(Strings.decode(3086, 8, 121))) {
            if (entry.bare) {
                return new StringBuilder("").append(this.logPort).toString();
            }
            this.logPort = entry.asInt();
            return "";
        }
        if (entry.matchesKey(Strings.decode(3094, 18, 108))) {
            if (entry.bare) {
                return new StringBuilder("").append(this.serverVerifyData).toString();
            }
            this.serverVerifyData = entry.asBoolean();
            return "";
        }
        // This key and the next give the same common name, or "" without a credential.
        if (entry.matchesKey(Strings.decode(3112, 13, 95)) && entry.bare) {
            return this.clientSignature != null ? this.clientSignature.getCommonName() : "";
        }
        if (entry.matchesKey(Strings.decode(3125, 22, 116)) && entry.bare) {
            return this.clientSignature != null ? this.clientSignature.getCommonName() : "";
        }
        // Unmatched keys, and non-bare entries for read-only keys, go to Environment2.
        return super.runCommand(entry);
    }

    /**
     * Java monitors are reentrant, so perform can call this from inside its own synchronized
     * block. Throws code 143 while an operation runs; otherwise it surfaces any pending error.
     */
    public final void checkIdle() {
        synchronized (this.lock) {
            if (this.serverHello != 0) {
                throw new CryptoException(143, Strings.decode(31, 29, 114));
            }
            rethrowPending();
        }
    }

    // Runs the given operation; operation 0 cancels the running one.
    public void perform(int operation) {
        // Cancel bypasses the busy check so it can act while another operation runs.
        if (operation == 0) {
            cancel();
            return;
        }
        // Checking for idle and claiming serverHello under one lock keeps two callers from
        // starting at once.
        synchronized (this.lock) {
            checkIdle();
            this.serverHello = operation;
        }
        // Captured so the finally block can write it back; any reassignment of clientSignature
        // while the operation runs is replaced by this value.
        Credential signature = this.clientSignature;
        try {
            try {
                if (operation == 2) {
                    KeyStoreAccess keyStore = createKeyStore();
                    try {
                        keyStore.load(this);
                    } catch (Exception e) {
                        throw new CryptoException(274, Strings.decode(187, 29, 45) + CryptoException.describeCause(e));
                    }
                } else if (operation == 3) {
                    if (signature == null) {
                        throw new CryptoException(274, Strings.decode(216, 64, 79));
                    }
                    Certificate[] certificates;
                    try {
                        certificates = signature.getCertificates();
                    } catch (Exception e) {
                        throw new CryptoException(274, Strings.decode(280, 30, 93) + CryptoException.describeCause(e));
                    }
                    // Entries that are not X.509 are skipped; each X.509 entry is reported with
                    // subject, issuer, serial in hex (255 gives "ff") and zero flags.
                    for (int i = 0; i < certificates.length; i++) {
                        if (certificates[i] instanceof X509Certificate) {
                            X509Certificate certificate = (X509Certificate) certificates[i];
                            String subject = certificate.getSubjectDN().getName();
                            String issuer = certificate.getIssuerDN().getName();
                            String serial = certificate.getSerialNumber().toString(16);
                            addCertificate(certificate.getEncoded(), subject, issuer, serial, 0, 0);
                        }
                    }
                } else if (operation == 1 || operation == 4) {
                    throw new CryptoException(702, Strings.decode(310, 27, 1));
                }
            } catch (Exception e) {
                // Failures are passed to recordError instead of escaping; the finally block then
                // rethrows whatever is pending under the lock.
                recordError(e);
            }
        } finally {
            // Resets to idle before rethrowing, so a failed operation does not leave the object
            // busy.
            synchronized (this.lock) {
                this.clientSignature = signature;
                this.serverHello = 0;
                rethrowPending();
            }
        }
    }

    /**
     * Messages above logPort are dropped: with logPort 1, level 1 passes and level 3 is ignored.
     * One trailing CRLF is stripped before forwarding, and nothing is written when there is no
     * listener.
     */
    public void log(int level, String message, String tag) {
        if (level > this.logPort) {
            return;
        }
        if (message.endsWith("\r\n")) {
            message = message.substring(0, message.length() - 2);
        }
        if (this.listener != null) {
            ((ListenerImpl) this.listener).log(level, message, tag);
        }
    }

    /**
     * Under lock, the listener is notified first, then a tab-separated line with subject, issuer,
     * serial and both flags in hex is appended to certificateLog.
     */
    public void addCertificate(byte[] encoded, String subject, String issuer, String serial, int flags, int extraFlags) {
        synchronized (this.lock) {
            if (this.listener != null) {
                ((ListenerImpl) this.listener).onCertificate(encoded, subject, issuer, serial, flags, extraFlags);
            }
            this.certificateLog.append(subject + "\t" + issuer + "\t" + serial + "\t" + Integer.toHexString(flags) + "\t" + Integer.toHexString(extraFlags) + Environment2.LINE_SEPARATOR);
        }
    }

    // Encodes a "key=value,..." name as a DER sequence of attribute sets and caches it in the listener.
    public void registerIssuer(byte[] encoded, String subject, String issuer, String serial, boolean valid) {
        int stringTag;
        if (this.listener != null) {
            ListenerImpl impl = (ListenerImpl) this.listener;
            // Encoding runs once per subject string; a repeated subject only gets the log line at
            // the end.
            if (!impl.encodedNames.containsKey(subject)) {
                Map map = impl.encodedNames;
                BerBuffer derSequence = new BerBuffer();
                StringBuffer keyBuffer = new StringBuffer();
                StringBuffer valueBuffer = new StringBuffer();
                boolean readingKey = true;
                boolean quoted = false;
                boolean complete = false;
                // Scans key=value pairs. Spaces in keys are dropped, double quotes toggle a mode
                // in which commas are kept in the value, and an unquoted comma or the last
                // character ends a pair. For CN=a,O="b,c" this yields CN with a and O with b,c,
                // while spaces inside values are kept.
                for (int index = 0; index < subject.length(); index++) {
                    char charAt = subject.charAt(index);
                    if (readingKey) {
                        // Only the first '=' of a pair switches to the value; later ones become
                        // value text.
                        if (charAt == '=') {
                            readingKey = false;
                        } else if (charAt != ' ') {
                            keyBuffer.append(charAt);
                        }
                    } else {
                        if (quoted) {
                            if (charAt == '\"') {
                                quoted = false;
                            } else {
                                valueBuffer.append(charAt);
                            }
                        } else if (charAt == '\"') {
                            quoted = true;
                        } else if (charAt == ',') {
                            readingKey = true;
                            complete = true;
                        } else {
                            valueBuffer.append(charAt);
                        }
                        // Completion is checked only in value mode, so input ending right after
                        // '=' or inside a key emits no final pair.
                        if (index == subject.length() - 1) {
                            complete = true;
                        }
                        if (complete) {
                            String attribute = keyBuffer.toString();
                            String value = valueBuffer.toString();
                            BerBuffer attributeSequence = new BerBuffer();
                            // Known names are replaced by their OID; an unknown name is written as
                            // given.
                            String oid = (String) impl.attributeOids.get(attribute);
                            if (oid != null) {
                                attribute = oid;
                            }
                            attributeSequence.writeOid(attribute);
                            byte[] valueBytes = ByteUtil.stringToBytesUtf8(value);
                            // The string tag follows the OID: 19 for PrintableString, 22 for
                            // IA5String, otherwise 12 for UTF8String, while the bytes are UTF-8 in
                            // every case.
                            if (attribute.equals(ListenerImpl.printableOid) || attribute.equals(ListenerImpl.printableOidAlt) || attribute.equals(ListenerImpl.printableOidExtra)) {
                                stringTag = 19;
                            } else if (attribute.equals(ListenerImpl.ia5Oid) || attribute.equals(ListenerImpl.ia5OidAlt) || attribute.equals(ListenerImpl.ia5OidExtra) || attribute.equals(ListenerImpl.ia5OidLast)) {
                                stringTag = 22;
                            } else {
                                stringTag = 12;
                            }
                            attributeSequence.writeRaw(valueBytes, stringTag);
                            attributeSequence.setSequenceTag();
                            new Vector<>();
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            try {
                                // The attribute's SEQUENCE header is written only when a tag is
                                // set, and its content is copied after it.
                                if (attributeSequence.tagNumber != 0) {
                                    BerBuffer.writeTlv(byteArrayOutputStream, attributeSequence.tagNumber, attributeSequence.output.size());
                                }
                                byteArrayOutputStream.write(attributeSequence.output.toByteArray());
                            } catch (IOException e) {
                                throw new CryptoException(e);
                            }
                            try {
                                // Each pair is wrapped in its own SET (tag 49), so the name holds
                                // one SET containing one SEQUENCE per attribute.
                                BerBuffer.writeTlv(derSequence.output, 49, byteArrayOutputStream.size());
                                derSequence.output.write(byteArrayOutputStream.toByteArray());
                            } catch (IOException e2) {
                                throw new CryptoException(e2);
                            }
                            valueBuffer.setLength(0);
                            keyBuffer.setLength(0);
                            complete = false;
                        }
                    }
                }
                // The outer buffer gets SEQUENCE tag 48 only after all sets are appended.
                derSequence.tagNumber = 48;
                map.put(subject, derSequence.getEncoded());
                // When collection is on, the encoded certificate is also parsed and kept in the
                // static certificates list.
                if (impl.collectCertificates) {
                    ListenerImpl.certificates.add(CertUtil.parseCertificate(encoded));
                }
            }
        }
        // Appended whether or not there is a listener; valid is written as true or false.
        this.certificateLog.append(subject + "\t" + issuer + "\t" + serial + "\t" + valid + Environment2.LINE_SEPARATOR);
    }

    /**
     * Logs the type and version, optionally dumps key data, then picks the store by
     * protocolVersion and hands it handshakeData and version.
     */
    public final KeyStoreAccess createKeyStore() {
        String message = Strings.decode(60, 40, 53) + CertUtil.formatType(this.protocolVersion) + Strings.decode(100, 11, 30) + this.version;
        String tag = logTag;
        log(1, message, tag);
        byte[] keyData = this.handshakeData;
        String prefix = Strings.decode(111, 14, 123);
        if (this.logPort >= 3) {
            // If the data's text names an existing file, that file's bytes are read for the dump
            // only; setKeyEntry below still gets this.handshakeData.
            if (new File(ByteUtil.bytesToString(keyData)).exists()) {
                keyData = CertUtil.readFileBytes2(ByteUtil.bytesToString(keyData));
            }
            // Data for which containsHighBit reports true is passed through transformWithFlags
            // before being shown.
            byte[] shownData = ByteUtil.containsHighBit(keyData) ? ByteUtil.transformWithFlags(1, keyData, 0, keyData.length, false) : keyData;
            log(3, new StringBuilder(prefix).append(Strings.decode(421, 3, 57)).append(ByteUtil.bytesToString(shownData)).toString(), Strings.decode(424, 17, 83));
        }
        KeyStoreAccess keyStoreAccess;
        int type = this.protocolVersion;
        // Checked first, so 11 and 12 use RecordParser even in strict mode. After that,
        // strictMode, 4 or 5 give KeyStoreManager; 2 or 3 give Pkcs12KeyStore; 6 to 10 and 13
        // upward give PemKeyStore; anything else below 6, such as 0 or 1, throws code 271.
        if (type == 11 || type == 12) {
            keyStoreAccess = new RecordParser();
        } else if (Environment2.strictMode || type == 5 || type == 4) {
            keyStoreAccess = new KeyStoreManager();
        } else {
            if (type == 3 || type == 2) {
                keyStoreAccess = new Pkcs12KeyStore();
            } else {
                if (type < 6) {
                    throw new CryptoException(271, Strings.decode(125, 25, 15));
                }
                keyStoreAccess = new PemKeyStore();
            }
        }
        keyStoreAccess.setKeyEntry(this.protocolVersion, this.handshakeData, this.version);
        log(1, Strings.decode(150, 37, 93), tag);
        return keyStoreAccess;
    }

    /**
     * Reports code 301 only while an operation runs; serverHello is cleared by perform's finally
     * block, not here.
     */
    public void cancel() {
        synchronized (this.lock) {
            if (this.serverHello != 0) {
                reportError(new CryptoException(301, Strings.decode(19, 12, 101)));
            }
        }
    }
}
