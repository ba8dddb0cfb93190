/*
 * Drives a platform SSLEngine for a connection whose socket I/O runs elsewhere. startHandshake
 * configures the engine, feedInput appends socket bytes to netIn and reruns process, and writeData
 * wraps plain data into records. Outgoing records leave through wrap to transport.sendData and
 * decrypted data through unwrap to transport.onData; with no transport set, both are dropped.
 * connectionState goes from 1 (handshaking) to 2 (established) once the engine stops handshaking,
 * or to 20 on failure, and owner.onTlsHandshakeDone is told the outcome. PeerCheck passes the
 * peer's certificate to the owner for a verdict.
 */
package app.format;

import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * The TLS engine a connection runs over its own socket threads: records read from the socket go
 * to feedInput, plain data to writeData, and encrypted records leave through the transport. It
 * runs the platform's SSLEngine.
 */
public class TlsProtocolHandler {
    // "*" keeps the engine's own choice.
    public static final String DEFAULT_CIPHERS = "*";
    public static final String DEFAULT_SIGNATURE_SCHEMES = "*";
    public static final String DEFAULT_CURVES = "*";
    public static final String DEFAULT_SIGNATURE_ALGORITHMS = "*";
    public static final String DEFAULT_CERT_SIGNATURE_ALGORITHMS = "*";

    /**
     * Chooses the engine's client or server side in startHandshake.
     */
    public boolean clientMode;
    /**
     * 1 while handshaking, 2 once established (writeData requires this), and 20 after an error.
     */
    public int connectionState;
    public SocketConnection transport = null;
    public ProxyConnection owner = null;
    public TlsCallback callback = null;
    /**
     * Replaced by a new TlsSession on every startHandshake; its context is reused the next time
     * only when reuseSession is set.
     */
    public TlsSession session = null;
    public Object pendingState = null;
    public Object currentState = null;
    public String pendingMessage = "";
    public Hashtable debugInfo = new Hashtable();
    /**
     * Keeps only the first failure, since later errors leave it as it is; writeData rethrows it.
     */
    public CryptoException error = null;
    /**
     * Set at the end of the handshake to the protocol and cipher suite separated by a space, e.g.
     * "TLSv1.3 TLS_AES_128_GCM_SHA256".
     */
    public String negotiatedInfo = "";

    public boolean extensionsEnabled = true;
    /**
     * Takes precedence over cipherList unless it is left at "*".
     */
    public String ciphers = DEFAULT_CIPHERS;
    public String signatureSchemes = DEFAULT_SIGNATURE_SCHEMES;
    public String curves = DEFAULT_CURVES;
    public String signatureAlgorithms = DEFAULT_SIGNATURE_ALGORITHMS;
    public String certSignatureAlgorithms = DEFAULT_CERT_SIGNATURE_ALGORITHMS;
    /**
     * Sent as the SNI host name when non-empty.
     */
    public String serverName = "";
    public byte[] extraBytes = Environment2.EMPTY_BYTES;
    public boolean strictRenegotiation = false;
    public int sizeLimit = 1024;
    public boolean compression = false;
    public String clientIdentity = "";
    public String applicationProtocols = "";
    public boolean revocationCheck = false;
    /**
     * Its certificate and PKCS#8 private key are offered to the peer through keyManagers.
     */
    public Credential clientCert = null;
    public boolean resumeRequested = false;
    /**
     * 4032 is 0xFC0, which sets the TLS 1.2, 1.1 and 1.0 bits for protocolNames but not TLS 1.3.
     */
    public int protocols = 4032;
    /**
     * When non-empty, the engine is created with this host and the socket's port, and client mode
     * with certCheck adds the HTTPS host name check.
     */
    public String peerHost = "";
    public boolean reuseSession = false;
    public boolean certCheck = true;
    /**
     * Used only when ciphers is "*".
     */
    public String cipherList = "*";
    public boolean extendedCheck = true;

    /**
     * Null until startHandshake runs; until then feedInput ignores data and writeData throws.
     */
    public SSLEngine engine = null;
    /**
     * Encrypted bytes not yet unwrapped, kept in read mode with position at the next unread byte.
     * A partial record waits here until feedInput adds the rest.
     */
    public ByteBuffer netIn = ByteBuffer.allocate(0);

    public TlsProtocolHandler(boolean clientMode, int connectionState) {
        this.clientMode = clientMode;
        this.connectionState = connectionState;
    }

    public static String normalizeCiphers(String list) {
        return normalizeAlgorithms(list, true);
    }

    public static String normalizeCurves(String list) {
        return normalizeAlgorithms(list, true);
    }

    // Trims each ';' or ',' separated name; an empty list means the default "*".
    public static String normalizeAlgorithms(String list, boolean upperCase) {
        // The parts splitString returns are rejoined with ';', upper-cased when asked; when no
        // parts come back the result is "*".
        String[] parts = ByteUtil.splitString(list, ";,", true);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (out.length() > 0) out.append(';');
            out.append(upperCase ? parts[i].toUpperCase() : parts[i]);
        }
        return out.length() == 0 ? "*" : out.toString();
    }

    // Names of the protocols in the bit mask: 0x3000 TLS 1.3, 0xC00 TLS 1.2, 0x300 TLS 1.1,
    // 0xC0 TLS 1.0.
    public static String[] protocolNames(int mask, String[] supported) {
        // Newest first, with two mask bits per version, either of which enables it, so mask 0x400
        // alone still yields "TLSv1.2". Names missing from supported are left out, so the result
        // can be empty.
        String[] names = {"TLSv1.3", "TLSv1.2", "TLSv1.1", "TLSv1"};
        int[] bits = {0x3000, 0xC00, 0x300, 0xC0};
        Vector list = new Vector();
        for (int i = 0; i < names.length; i++) {
            if ((mask & bits[i]) == 0) continue;
            for (int j = 0; j < supported.length; j++) {
                if (supported[j].equals(names[i])) list.addElement(names[i]);
            }
        }
        return (String[]) list.toArray(new String[list.size()]);
    }

    public void startHandshake() throws Exception {
        // The context is reused only when a session exists and reuseSession is set; otherwise a
        // fresh "TLS" context gets keyManagers(clientCert) and a PeerCheck.
        SSLContext context = session != null && reuseSession ? session.context : null;
        if (context == null) {
            context = SSLContext.getInstance("TLS");
            // With certCheck off the peer's certificate is taken unseen.
            context.init(keyManagers(clientCert), new TrustManager[]{new PeerCheck(certCheck ? owner : null, certCheck, certCheck)}, null);
        }
        // Every handshake records its context, so a later startHandshake with reuseSession works
        // from the same context and its session cache.
        session = new TlsSession(context);
        // -1 when no socket is attached; the host and port let the engine look up a cached session
        // to resume.
        int port = transport != null && transport.socket != null ? transport.socket.getPort() : -1;
        engine = peerHost.length() > 0 ? context.createSSLEngine(peerHost, port) : context.createSSLEngine();
        engine.setUseClientMode(clientMode);
        // A host name that the certificate doesn't name fails the platform's verdict, which the
        // owner may still overrule (PeerCheck).
        if (clientMode && certCheck && peerHost.length() > 0) {
            SSLParameters identity = engine.getSSLParameters();
            identity.setEndpointIdentificationAlgorithm("HTTPS");
            engine.setSSLParameters(identity);
        }
        String[] enabled = protocolNames(protocols, engine.getSupportedProtocols());
        // When none of the requested protocols is supported, the engine keeps its own defaults.
        if (enabled.length > 0) engine.setEnabledProtocols(enabled);
        // The TLS cipher list, when set, stands before the general one.
        String suites = ciphers.equals("*") ? cipherList : ciphers;
        // The ';'-separated names are passed as they stand; a name the engine does not know makes
        // setEnabledCipherSuites throw IllegalArgumentException out of startHandshake.
        if (!suites.equals("*")) engine.setEnabledCipherSuites(ByteUtil.splitString(suites, ";", true));
        if (serverName.length() > 0) {
            SSLParameters params = engine.getSSLParameters();
            Vector names = new Vector();
            names.addElement(new SNIHostName(serverName));
            params.setServerNames(names);
            engine.setSSLParameters(params);
        }
        // Set before beginHandshake so that process can detect completion and move the state to 2.
        connectionState = 1;
        engine.beginHandshake();
        // In client mode the engine first needs a wrap, so process sends the opening handshake
        // record at once; a server waits in unwrap for input.
        process();
    }

    // Takes records read from the socket.
    public void feedInput(byte[] data, int offset, int length) {
        // Nothing is stored before startHandshake or for empty input.
        if (engine == null || length <= 0) return;
        // Copies the leftover bytes and the new ones into one buffer; 5 leftover plus 100 new give
        // 105 bytes, ready to read after flip.
        ByteBuffer grown = ByteBuffer.allocate(netIn.remaining() + length);
        grown.put(netIn).put(data, offset, length).flip();
        netIn = grown;
        try {
            process();
        } catch (SSLException | CryptoException e) {
            // Errors are not rethrown to the caller; they end up in error, with connectionState at
            // 20.
            handleException(e);
        }
    }

    // Encrypts plain data and sends the records.
    public void writeData(byte[] data, int offset, int length, int type) {
        // type is not used. Any state other than 2, including a handshake in progress, throws code
        // 1117.
        if (engine == null || connectionState != 2) {
            throw new CryptoException(1117);
        }
        try {
            ByteBuffer plain = ByteBuffer.wrap(data, offset, length);
            // Each wrap consumes at most one record's worth of plain data and sends that record,
            // so large data goes out as several records.
            while (plain.hasRemaining()) {
                if (wrap(plain).getStatus() == SSLEngineResult.Status.CLOSED) throw new CryptoException(1117);
            }
        } catch (SSLException | CryptoException e) {
            handleException(e);
            // Throws the recorded error, which is the first failure seen and may be older than e.
            throw error;
        }
    }

    public void sendRecord(byte[] data, int offset, int length, int type) {
        writeData(data, offset, length, type);
    }

    /**
     * level and description are ignored. It closes the outbound side and wraps until the engine is
     * done or a wrap produces nothing, sending the engine's closing records.
     */
    public void sendAlert(int level, int description) throws Exception {
        if (engine == null) return;
        engine.closeOutbound();
        while (!engine.isOutboundDone()) {
            if (wrap(ByteBuffer.allocate(0)).bytesProduced() == 0) break;
        }
    }

    /**
     * Any state other than 2 counts as a failed handshake and is reported to owner; after
     * establishment the state just becomes 20.
     */
    public void handleException(Exception e) {
        if (error == null) error = e instanceof CryptoException ? (CryptoException) e : new CryptoException(e);
        boolean handshaking = connectionState != 2;
        connectionState = 20;
        if (handshaking && owner != null) owner.onTlsHandshakeDone(error);
    }

    public final SSLEngineResult wrap(ByteBuffer plain) throws SSLException {
        // A fresh buffer of the session's packet size on each call, room for one record.
        ByteBuffer out = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        SSLEngineResult result = engine.wrap(plain, out);
        if (out.position() > 0 && transport != null) {
            // Hands over exactly the bytes the engine produced; without a transport they are lost.
            transport.sendData(out.array(), 0, out.position(), 1, out.position());
        }
        return result;
    }

    // Runs the handshake as far as the data at hand allows and hands decrypted data on.
    public final void process() throws SSLException {
        // Delegated tasks run inline on this thread, NEED_WRAP sends a record, and every other
        // status tries to unwrap, which after the handshake decrypts application data. The loop
        // stops when unwrap needs more input, a wrap reports CLOSED, or both directions are done.
        while (true) {
            SSLEngineResult.HandshakeStatus status = engine.getHandshakeStatus();
            if (status == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                Runnable task;
                while ((task = engine.getDelegatedTask()) != null) task.run();
            } else if (status == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                if (wrap(ByteBuffer.allocate(0)).getStatus() == SSLEngineResult.Status.CLOSED) break;
            } else {
                if (!unwrap()) break;
            }
            if (engine.isInboundDone() && engine.isOutboundDone()) break;
        }
        // Only the first pass after the handshake ends reports success, because the state moves
        // from 1 to 2 here.
        if (connectionState == 1 && engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
            connectionState = 2;
            negotiatedInfo = engine.getSession().getProtocol() + " " + engine.getSession().getCipherSuite();
            if (owner != null) owner.onTlsHandshakeDone(null);
        }
    }

    // Unwraps one record; false when more input is needed.
    public final boolean unwrap() throws SSLException {
        if (!netIn.hasRemaining()) return false;
        // Room for one record's plaintext.
        ByteBuffer plain = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
        SSLEngineResult result = engine.unwrap(netIn, plain);
        if (plain.position() > 0 && transport != null) {
            byte[] data = new byte[plain.position()];
            System.arraycopy(plain.array(), 0, data, 0, data.length);
            transport.onData(data, false);
        }
        if (result.getStatus() == SSLEngineResult.Status.CLOSED) return false;
        // BUFFER_UNDERFLOW leaves a partial record in netIn for the next feedInput; OK and
        // BUFFER_OVERFLOW keep process looping.
        return result.getStatus() != SSLEngineResult.Status.BUFFER_UNDERFLOW;
    }

    // Runs the platform's trust check on the peer's chain: sets accept[0] when it passes and
    // returns why it failed ("" when it passed).
    public static String platformCheck(X509Certificate[] chain, String authType, boolean[] accept) {
        // Checks the chain as a server certificate with no engine, so there is no host name check.
        return platformCheck(chain, authType, accept, false, null);
    }

    // Given the engine, the check includes the peer's host name when the engine names one.
    private static String platformCheck(X509Certificate[] chain, String authType, boolean[] accept, boolean client, SSLEngine engine) {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            factory.init((KeyStore) null);
            // The first trust manager is taken as X509ExtendedTrustManager so that the engine can
            // be passed along for the host name check.
            X509ExtendedTrustManager platform = (X509ExtendedTrustManager) factory.getTrustManagers()[0];
            if (client) platform.checkClientTrusted(chain, authType, engine);
            else platform.checkServerTrusted(chain, authType, engine);
            // accept[0] is only ever set to true here and never cleared, so a failure leaves the
            // caller's value unchanged.
            accept[0] = true;
            return "";
        } catch (Exception e) {
            // Any failure, an untrusted chain included, is returned as a message instead of
            // thrown.
            return CryptoException.describeCause(e);
        }
    }

    // The certificate with its private key (PKCS#8) as the key for the handshake; null (none)
    // when there is no certificate or key.
    public static KeyManager[] keyManagers(Credential cert) throws Exception {
        if (cert == null || cert.certificate == null || !cert.hasPrivateKey()) return null;
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        // Stored under the alias "key" with an empty password, the same one factory.init is given.
        store.setKeyEntry("key", CertUtil.privateFromPkcs8(CertUtil.decode(cert.privateKeyData)), new char[0], cert.getCertificates());
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, new char[0]);
        return factory.getKeyManagers();
    }

    // Hands the peer certificate to the owner with the platform's verdict preset when verify is
    // set; a certificate left unaccepted fails the handshake when strict is set.
    public static class PeerCheck extends X509ExtendedTrustManager {
        public final ResultCallback owner;
        public final boolean verify;
        public final boolean strict;

        public PeerCheck(ResultCallback owner, boolean verify, boolean strict) {
            this.owner = owner;
            this.verify = verify;
            this.strict = strict;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            check(chain, authType, true, null);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            check(chain, authType, false, null);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            check(chain, authType, true, engine);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            check(chain, authType, false, engine);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            // The Socket overloads pass no engine, so the platform check gets no host name from
            // them.
            check(chain, authType, true, null);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            check(chain, authType, false, null);
        }

        private void check(X509Certificate[] chain, String authType, boolean client, SSLEngine engine) throws CertificateException {
            // accept starts false and, when verify is set, takes the platform verdict. The owner's
            // handle then gets the DER of chain[0] (the peer's own certificate), its subject and
            // issuer, the failure text, and the array, and may set accept[0] either way.
            boolean[] accept = {false};
            String info = verify ? platformCheck(chain, authType, accept, client, engine) : "";
            X509Certificate cert = chain[0];
            String subject = cert.getSubjectX500Principal().getName();
            if (owner != null) {
                owner.handle(cert.getEncoded(), subject, cert.getIssuerX500Principal().getName(), info, accept);
            }
            // Throwing here fails the handshake; with strict off, every verdict passes.
            if (!accept[0] && strict) throw new CertificateException(subject);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Names no issuers to the peer.
            return new X509Certificate[0];
        }
    }
}
