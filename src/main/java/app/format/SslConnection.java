/*
 * Runs a TLS client or server over a plain socket that is already connected. connect builds or
 * reuses an SSLContext and layers an SSLSocket over the socket. configureCipherSuites picks and
 * orders the suites and sets the role, and handshake starts the handshake on its own thread when
 * an owner is set, or inline otherwise. onHandshakeComplete records the outcome, fills sessionInfo
 * and wakes waiters on the shared lock; errors surface through throwPendingError.
 */
package app.format;

import java.io.IOException;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;


/**
 * SSL/TLS connection running over a plain socket.
 */
public class SslConnection extends Environment2 implements ResultCallback {
    public String sessionHost = nullSessionId;
    public int minCipherBits = 0;
    public String statusText = "";
    public boolean preferServerOrder = false;
    public static final String defaultProtocol = IntFormatter2.formatThird(0, 7, 76);

    static {
        // Result not used
        IntFormatter2.formatThird(7, 3, 69);
    }

    public static final String nullSessionId = IntFormatter2.formatThird(10, 3, 39);
    public String protocolVersion = defaultProtocol;
    public String negotiatedVersion = defaultProtocol;
    public String peerName = "";
    public Hashtable sessionInfo = new Hashtable(6);

    public int bufferSize = 4032;
    /**
     * A "*" as the first entry means the socket's own suite list is used; see
     * configureCipherSuites.
     */
    public String[] enabledCipherSuites = new String[]{"*"};
    public Socket plainSocket;
    public SSLSocket sslSocket;
    public Environment2 owner;

    public Credential inputBuffer = null;
    public Credential outputBuffer = null;

    public boolean closed2 = false;

    public String errorMessage = "";
    public boolean useEnabledSuites = Environment2.numericVersion >= 5.0;

    public Credential pendingFrame = null;
    public static final String[] knownTokens = new String[]{
        IntFormatter2.formatThird(13, 5, 40), IntFormatter2.formatThird(18, 7, 100), IntFormatter2.formatThird(25, 7, 97), IntFormatter2.formatThird(32, 5, 16), IntFormatter2.formatThird(37, 10, 18), ""
    };
    public static final int[] noFlags = new int[]{};
    public int sslFlags = 0;
    public String providerName = "";
    public Credential serverCert = null;
    public Credential clientCert = null;
    public Credential trustedCert = null;
    public String applicationProtocols = "";
    public boolean revocationCheck = false;
    public boolean strictChain = false;
    public boolean verifyChain = true;
    /**
     * Built lazily by connect and reused across connections until a reset method clears it or
     * restoreSession replaces it.
     */
    public SSLContext context = null;

    public SslConnection(Environment2 owner, Object channelCallback) {
        super(channelCallback);
        this.owner = owner;
        this.useEnabledSuites = Environment2.numericVersion >= 5;
    }

    /**
     * Performs the SSL handshake, on a separate thread when an owner is set,
     * and optionally waits for it to complete.
     */
    public void handshake(boolean waitForComplete) {
        // A one-element array, so the handshake thread and onHandshakeComplete can set the flag
        // this method polls. The flag is read and written under lock.
        final boolean[] done = {false};
    
        log(IntFormatter2.formatThird(569, 28, 57));
    
        // With an owner, startHandshake runs on a new thread. Without one it runs inline, so done
        // is already set before the wait loop starts.
        if (owner != null) {
            // Handshake on a separate thread
            Thread handshakeThread = new Thread() {
                @Override
                public void run() {
                    try {
                        sslSocket.startHandshake();
                        // onHandshakeComplete must run while holding lock, because it ends with
                        // lock.notifyAll, which throws IllegalMonitorStateException otherwise.
                        synchronized (lock) {
                            notifyHandshakeComplete(SslConnection.this, null, done);
                        }
                    } catch (IOException ioe) {
                        synchronized (lock) {
                            // An IOException becomes CryptoException 13003 with the cause's
                            // message appended.
                            String msg = IntFormatter2.formatThird(597, 38, 127) + ioe.getMessage() + ".";
                            CryptoException ce = new CryptoException(13003, msg);
                            notifyHandshakeComplete(SslConnection.this, ce, done);
                        }
                    }
                }
            };
            handshakeThread.start();
        } else {
            try {
                sslSocket.startHandshake();
                synchronized (lock) {
                    onHandshakeComplete(null, done);
                }
            } catch (IOException ioe) {
                synchronized (lock) {
                    String msg = IntFormatter2.formatThird(635, 38, 44) + ioe.getMessage() + ".";
                    CryptoException ce = new CryptoException(13003, msg);
                    onHandshakeComplete(ce, done);
                }
            }
        }
        // Raises any error already pending before deciding whether to wait.
        throwPendingError();
        if (!waitForComplete) return;
        // Each pass rethrows a pending error and exits once done is set. Otherwise it lets the
        // owner process events, or waits up to 100 ms on lock, which releases the lock meanwhile;
        // an interrupt just starts the next pass.
        synchronized (lock) {
            while (true) {
                throwPendingError();
                if (done[0]) break;
                if (owner != null) {
                    owner.doEvents();
                } else {
                    try {
                        lock.wait(100);
                    } catch (InterruptedException ie) {
                    }
                }
            }
        }
        log(IntFormatter2.formatThird(673, 29, 52));
    }

    public Object getHandle() {
        throw null;
    }

    public void writeRecord(byte[] data, String kernel32Version, String hmacKey, String methodName, boolean[] resultHolder) {
        throw null;
    }

    /**
     * Throws any pending error from async operations.
     */
    public void throwPendingError() {
        // The field is cleared before the throw, so each error is raised once. CryptoException
        // leaves here without a throws clause.
        if (pendingError != null) {
            log(pendingError.getMessage());
            CryptoException error = pendingError;
            pendingError = null;
            throw error;
        }
    }

    /**
     * Handles handshake completion, once per flag.
     */
    public final void onHandshakeComplete(CryptoException error, boolean[] flag) {
        // The flag makes completion one-shot per handshake: a second call with the same array
        // returns at once.
        if (flag[0]) {
            return;
        }
        flag[0] = true;
        // On failure the error is recorded on this connection and, when there is one, on the
        // owner.
        if (error != null) {
            log(IntFormatter2.formatThird(551, 18, 99) + error.getMessage());
            recordError(error);
            if (owner != null) {
                owner.recordError(error);
            }
        } else {
            // Handshake succeeded — extract session info
            SSLSession session = sslSocket == null ? null : sslSocket.getSession();
            // A null sslSocket gives a null session, so both log lines show null.
            log(IntFormatter2.formatThird(214, 54, 23) + (session != null ? session.getCipherSuite() : null));
            log(IntFormatter2.formatThird(268, 22, 36) + (session != null ? session.getProtocol() : null));

            // Extract and log cipher suite details
            try {
                // Any failure here, including a null session or an unparsable suite name, is
                // swallowed, so finishHandshake and notifyAll still run.
                CipherKey suite = CipherKey.create(CipherKey.parse(session.getCipherSuite(), CipherTables.aliases), CipherTables.definitions);
                String sessionDesc = IntFormatter2.formatThird(290, 37, 57) + session.getProtocol();
                sessionDesc += IntFormatter2.formatThird(327, 9, 39) + suite.algorithmName;
                // keyBytes * 8 converts to bits, so 16 key bytes are logged and stored as 128.
                sessionDesc += IntFormatter2.formatThird(336, 18, 96) + suite.keyBytes * 8;
                if (!suite.hasMac()) {
                    sessionDesc += IntFormatter2.formatThird(354, 7, 29) + suite.macName();
                    sessionDesc += IntFormatter2.formatThird(361, 16, 21) + ByteUtil.longToHex(suite.digestValue(), 4);
                }
                sessionDesc += IntFormatter2.formatThird(377, 15, 26) + suite.cipherMode() + IntFormatter2.formatThird(392, 24, 36) + suite.keyBytes;

                // Store in session info hashtable
                sessionInfo.put(IntFormatter2.formatThird(416, 20, 61), session.getProtocol());
                // Each put overwrites the entry from any earlier handshake, so the table reflects
                // the latest successful one.
                sessionInfo.put(IntFormatter2.formatThird(436, 19, 71), suite.algorithmName);
                sessionInfo.put(IntFormatter2.formatThird(455, 24, 89), suite.blockMode);
                sessionInfo.put(IntFormatter2.formatThird(479, 20, 124), suite.keyBytes * 8 + "");
                sessionInfo.put(IntFormatter2.formatThird(499, 24, 5), suite.cipherMode());
                sessionInfo.put(IntFormatter2.formatThird(523, 28, 58), suite.keyBytes + "");
                log(sessionDesc);
            } catch (Exception e) {
                // Cipher suite logging is best-effort
            }
        }
        // finishHandshake runs for both outcomes, then any thread waiting in handshake is woken.
        finishHandshake(error, plainSocket, sslSocket);
        lock.notifyAll();
    }

    /**
     * Notifies handshake callback.
     */
    public static void notifyHandshakeComplete(SslConnection conn, CryptoException error, boolean[] flag) {
        // Only forwards to onHandshakeComplete, so the same rule applies: lock must be held.
        conn.onHandshakeComplete(error, flag);
    }

    /**
     * Wraps the plain socket in an SSLSocket for the host, with clientCert as its key and the
     * protocols of the mask in bufferSize. The peer certificate is handed to sendPacket with the
     * platform's verdict preset; a certificate left unaccepted fails the handshake when strict is
     * set. A failure is kept in lastError.
     */
    public void connect(Socket plainSocket, String host, boolean autoClose, Object session, boolean strict) {
        try {
            // The context is created once and keeps the key and trust managers it was built with.
            // An empty or "*" providerName selects the platform's default provider.
            if (context == null) {
                SSLContext created = providerName.length() > 0 && !providerName.equals("*")
                        ? SSLContext.getInstance(protocolVersion, providerName) : SSLContext.getInstance(protocolVersion);
                created.init(TlsProtocolHandler.keyManagers(clientCert), new TrustManager[]{new TlsProtocolHandler.PeerCheck(this, verifyChain, strict)}, null);
                context = created;
            }
            // Layers TLS over the connected socket on its port. With autoClose, closing the
            // SSLSocket also closes plainSocket.
            sslSocket = (SSLSocket) context.getSocketFactory().createSocket(plainSocket, host, plainSocket.getPort(), autoClose);
            String[] enabled = TlsProtocolHandler.protocolNames(bufferSize, sslSocket.getSupportedProtocols());
            // An empty protocol list leaves the socket's default protocols in place.
            if (enabled.length > 0) sslSocket.setEnabledProtocols(enabled);
            // plainSocket is stored only after every step above succeeds.
            this.plainSocket = plainSocket;
        } catch (Exception e) {
            // Failures are not thrown, so callers have to check lastError.
            lastError = new CryptoException(e);
        }
    }

    // The trust check's hand-off: keeps the peer certificate and passes it to sendPacket.
    public void handle(byte[] data, String subject, String issuer, String info, boolean[] accept) {
        // Each call replaces serverCert, so it holds the last certificate checked. The accept
        // array is passed on for sendPacket to decide.
        serverCert = new Credential(data);
        sendPacket(data, subject, issuer, info, accept);
    }

    public void logMessage(String message) {
        log(message);
    }

    /**
     * This and the two methods below only drop the context. The next connect then rebuilds it from
     * the current clientCert, verifyChain and provider settings.
     */
    public void resetKeys() {
        context = null;
    }

    public void resetTrust() {
        context = null;
    }

    public void resetContext() {
        context = null;
    }

    // The context holds the session cache, so handing it back lets a later connection resume.
    public Object getSessionState() {
        return context;
    }

    public void restoreSession(Object state) {
        // Anything other than an SSLContext, including null, is ignored and the current context is
        // kept.
        if (state instanceof SSLContext) {
            context = (SSLContext) state;
        }
    }

    public void finishHandshake(CryptoException error, Object plainSocket, Object sslSocket) {
        throw null;
    }

    public void log(String message) {
        throw null;
    }

    public void sendPacket(byte[] data, String kernel32Version, String hmacKey, String methodName, boolean[] resultHolder) {
        throw null;
    }

    /**
     * Applies the configured cipher suites to the socket. The '*' token selects the
     * socket's enabled suites, or its supported suites before version 5.
     */
    public void configureCipherSuites(boolean clientMode) {
        // If enabledCipherSuites is empty, availableSuites stays empty and the socket ends up with
        // no suites enabled.
        String[] availableSuites = enabledCipherSuites;
        if (enabledCipherSuites.length != 0) {
            // Only the first entry is checked for "*"; when it matches, the other entries are
            // ignored.
            if (enabledCipherSuites[0].equals("*")) {
                if (useEnabledSuites) {
                    availableSuites = sslSocket.getEnabledCipherSuites();
                } else {
                    availableSuites = sslSocket.getSupportedCipherSuites();
                }
            } else {
                // Without filtering, availableSuites is the enabledCipherSuites array itself, so
                // the reordering below rearranges that field too.
                availableSuites = enabledCipherSuites;
            }
            // A nonzero minCipherBits keeps only the suites whose derived key size reaches it. A
            // suite without the marker keeps size 0, so it is dropped when the minimum is
            // positive.
            if (minCipherBits != 0) {
                // Keep only suites whose key size reaches the minimum
                Vector filtered = new Vector();
                for (int i = 0; i < availableSuites.length; i++) {
                    String suite = availableSuites[i];
                    String upper = suite.toUpperCase();
                    // withIdx locates a fixed marker in the upper-cased name; the text after it is
                    // matched against known prefixes.
                    int withIdx = upper.indexOf(IntFormatter2.formatThird(47, 6, 89));
                    int keyBits = 0;
                    if (withIdx != -1) {
                        int off = ConfigLoader.resolveOffset(53, 6, 71, withIdx);
                        String algPart = upper.substring(off);
                        // Each known prefix sets a default size and moves off. An unknown prefix
                        // sets off to -1, so the pre-increment below scans the whole name from
                        // index 0.
                        if (algPart.startsWith(IntFormatter2.formatThird(59, 12, 57))) {
                            off = ConfigLoader.resolveOffset(71, 12, 6, off);
                            keyBits = 96;
                        } else if (algPart.startsWith(IntFormatter2.formatThird(83, 8, 102))) {
                            off = ConfigLoader.resolveOffset(91, 8, 69, off);
                            keyBits = 128;
                        } else if (algPart.startsWith(IntFormatter2.formatThird(99, 7, 99))) {
                            off = ConfigLoader.resolveOffset(106, 7, 12, off);
                            keyBits = 0;
                        } else if (algPart.startsWith(IntFormatter2.formatThird(113, 3, 123))) {
                            off = ConfigLoader.resolveOffset(116, 3, 46, off);
                            keyBits = 0;
                        } else if (algPart.startsWith(IntFormatter2.formatThird(119, 9, 91))) {
                            off = ConfigLoader.resolveOffset(128, 9, 67, off);
                            keyBits = 40;
                        } else if (algPart.startsWith(IntFormatter2.formatThird(137, 7, 48))) {
                            off = ConfigLoader.resolveOffset(144, 7, 96, off);
                            keyBits = 56;
                        } else if (algPart.startsWith(IntFormatter2.formatThird(151, 12, 14))) {
                            off = ConfigLoader.resolveOffset(163, 12, 51, off);
                            keyBits = 168;
                        } else {
                            off = -1;
                        }
                        // Every numeric '_'-separated token overrides keyBits, so the last one
                        // wins, and non-numeric tokens are skipped. For example, tokens "256" and
                        // "CBC" leave 256 even when the prefix gave 128.
                        StringTokenizer st = new StringTokenizer(upper.substring(++off), "_");
                        while (st.hasMoreTokens()) {
                            try {
                                keyBits = Integer.parseInt(st.nextToken());
                            } catch (Exception e) {
                                // Not a number, skip
                            }
                        }
                    }
                    if (keyBits >= minCipherBits) {
                        filtered.addElement(suite);
                    }
                }
                // The filtered list is a new array, so the reordering below no longer touches
                // enabledCipherSuites.
                availableSuites = (String[]) filtered.toArray(new String[filtered.size()]);
            }
        }
        if (preferServerOrder) {
            // Move matching suites to the front
            int insertPos = 0;
            for (int i = 0; i < availableSuites.length; i++) {
                if (availableSuites[i].contains(IntFormatter2.formatThird(175, 5, 83))) {
                    if (insertPos < i) {
                        String tmp = availableSuites[insertPos];
                        availableSuites[insertPos] = availableSuites[i];
                        availableSuites[i] = tmp;
                    }
                    insertPos++;
                }
            }
        }

        // Log the selected suites
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < availableSuites.length; i++) {
            sb.append(availableSuites[i]);
            if (i < availableSuites.length - 1) sb.append("; ");
        }
        // The joined list is logged, then applied to the socket as its enabled suites before the
        // role is set.
        log(IntFormatter2.formatThird(180, 34, 69) + sb + "]");

        // Set on socket
        sslSocket.setEnabledCipherSuites(availableSuites);
        sslSocket.setUseClientMode(clientMode);
    }

    /**
     * Returns a fingerprint string of the certificate, or an empty string on failure.
     */
    public String certificateFingerprint(X509Certificate certcode) {
        try {
            // Any exception, from encoding the certificate or from the helpers, yields an empty
            // string.
            return ByteUtil.bytesToString(ByteUtil.wrapKeyBlock(certcode.getEncoded()));
        } catch (Exception e) {
            return "";
        }
    }

    public void readResponse() {
        throw null;
    }

    public void writeObject(Object content) {
        throw null;
    }

    /**
     * Checks if this is an SSL socket (instance check).
     */
    public boolean isSslSocket(Socket s) {
        // A null socket yields false.
        return s instanceof SSLSocket;
    }

    public void flushOutput() {
        throw null;
    }

    public void closeConnection() {
        throw null;
    }

    /**
     * Returns the negotiated session details.
     */
    public Hashtable getSessionInfo() {
        // Returns the live table rather than a copy, so later handshakes overwrite its entries.
        return sessionInfo;
    }

    /**
     * Sets the cipher suites from a ';'-separated list.
     * 
     * @param cipherStr
     */
    public void parseCipherList(String cipherStr) {
        Vector suites = new Vector();
        // StringTokenizer skips empty pieces between separators, but whitespace-only pieces become
        // empty strings after trim. The result replaces the whole array; an input with no pieces
        // leaves an empty list, so configureCipherSuites enables no suites.
        StringTokenizer tok = new StringTokenizer(ByteUtil.nullToEmptyString(cipherStr), ";");
        while (tok.hasMoreTokens()) {
            suites.addElement(tok.nextToken().trim());
        }
        enabledCipherSuites = (String[]) suites.toArray(new String[suites.size()]);
    }
}
