/*
 * Runs one client or accepted TCP connection through an optional proxy handshake and an optional
 * TLS upgrade, then feeds received data to a session listener. changeState, reached from
 * setConnected, picks the proxy or the remote endpoint and starts the transport. The transport's
 * anonymous SocketConnection callbacks return into onTransportConnected, onDataIn and onError.
 * onTransportConnected sends the first proxy request for proxySettings.proxyType, and onDataIn
 * routes each reply to the matching process method while state is 1. Every handshake ends in
 * completeConnect, which may call startSsl before finishConnect sets state 2. Work arriving on a
 * thread other than eventThread is parked in eventQueue under an opCode, and waitForDispatch waits
 * until it has run.
 */
package app.format;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.SSLSocket;

import app.format2.AddressUtils;

public class ProxyConnection extends Environment2 implements ResultCallback {

    /**
     * Protocol token placed after host:port on the request line of every proxy request built here,
     * both the first requests and the authenticated follow-ups.
     */
    public static final String httpVersion = StringDecoder.decode(0, 8, 79);
    /**
     * Reply texts indexed directly by the SOCKS5 reply byte in processSocks5Response. Slot 0 is
     * empty because 0 means success and never reaches the lookup. A code past the last slot, or a
     * negative byte such as 0xFF read as -1, raises ArrayIndexOutOfBoundsException, and the caller
     * turns that into a generic message.
     */
    public static final String[] socks5Errors = {"", StringDecoder.decode(8, 29, 15), StringDecoder.decode(37, 34, 98), StringDecoder.decode(71, 20, 121), StringDecoder.decode(91, 17, 115), StringDecoder.decode(108, 19, 84), StringDecoder.decode(127, 12, 22), StringDecoder.decode(139, 22, 37), StringDecoder.decode(161, 27, 72)};
    /**
     * Reply texts indexed by the SOCKS4 reply byte minus 90, so 91, 92 and 93 select slots 1 to 3.
     * 90 means granted and is handled before the lookup. Any other byte falls into the caller's
     * out-of-range message.
     */
    public static final String[] socks4Errors = {"", StringDecoder.decode(188, 27, 106), StringDecoder.decode(215, 77, 35), StringDecoder.decode(292, 81, 104)};
    /**
     * Line mode the caller wants after connecting. completeConnect applies it to the transport,
     * and setLineMode applies it at once while connected.
     */
    public boolean lineMode;
    /**
     * Connection state. changeState sets 1 when a connect starts, finishConnect sets 2 on success,
     * a disconnect sets 3 when it starts, and failure or disconnect sets 0. Endpoint and bind
     * setters refuse to run in states 1 and 2.
     */
    public int state = 0;
    /**
     * Position inside the current proxy handshake; each process method gives the numbers its own
     * meaning. changeState resets it to 0 for every new connect, and the stepped handshakes set 1
     * when they send their first request.
     */
    public int proxyStep = 0;
    /**
     * 1 when changeState was asked to wait, 2 otherwise. On a handshake error with value 1, state
     * is forced to 0 so that changeState's waiting loop, which spins while state keeps its start
     * value, can return.
     */
    public int closeMode = 0;
    /**
     * Auto-read setting put back on the transport after connect. completeConnect turns auto-read
     * off while TLS is decided and restores this value at the end.
     */
    public boolean autoResume = true;
    /**
     * Delimiter installed on the transport by completeConnect once any proxy or TLS setup is over;
     * the proxy handshakes use their own delimiters until then.
     */
    public byte[] lineTerminator;
    /**
     * Read chunk size after connect. The SOCKS handshakes change the chunk size while they run, so
     * completeConnect applies this value again.
     */
    public int bufferSize;
    public int remotePort;
    public String remoteHost;
    public int localPort;
    public String localHost;
    /**
     * Text of the address being assembled from a SOCKS5 reply. null means the reply's address is
     * not needed, and step 4 completes the connect. In bind mode step 3 seeds it with a prefix
     * that also tells step 4 which address type follows.
     */
    public String pendingAddress;
    public SocketConnection connection;
    public String authDomain;
    /**
     * Created lazily by buildAuthHeader and then reused, so state from the first authenticated
     * request carries into the answer to the proxy's challenge.
     */
    public NtlmAuthenticator httpAuthenticator;
    public boolean authEnabled;
    public boolean useSsl;
    public boolean dynamicMode;
    public int pendingCount;
    public String pathName;
    /**
     * Proxy type, endpoint, credentials and flags. locked is true only while finishConnect reports
     * a connected session, and is cleared on disconnect or error. enabled is recomputed from
     * proxyExceptions on each connect.
     */
    public ProxyConfig proxySettings;
    /**
     * Raw bytes sent right after the proxy request headers. In sendHttpConnect they go before the
     * final CRLF and so become part of the header block; in the other requests they follow the
     * blank line.
     */
    public byte[] extraBytes;
    /**
     * Line mode and delimiter of the transport, captured by onTransportConnected before a proxy
     * handshake changes them. The handshakes that end through a 2xx status put them back.
     */
    public boolean savedLineMode;
    public byte[] savedTerminator;
    public AuthHeaderBuilder authHeaderBuilder;
    /**
     * List matched by ProxyConfig2.matchesNoProxyList against the remote endpoint on each connect.
     * A match sets proxySettings.enabled to false, so the connect goes straight to remoteHost.
     */
    public String proxyExceptions;
    /**
     * Shared scratch buffer. The proxy handshakes collect lines and body bytes in it while state
     * is 1, and receiveText collects text in it while state is 2. changeState clears it for each
     * connect.
     */
    public ByteBuilder readBuffer;
    /**
     * For proxy type 1 it collects the first reply line. For types 4 and 5 it holds the challenge
     * token taken from the proxy's header, which is later passed to buildAuthHeader.
     */
    public ByteBuilder headerBuffer;
    /**
     * Body bookkeeping for the proxy's 401 or 407 reply. contentLength is the declared length or
     * the current chunk size, bytesRead counts what was consumed, and chunked selects the
     * chunk-size loop.
     */
    public int contentLength;
    public int bytesRead;
    public boolean chunked;
    /**
     * First reply line from a type 1 proxy, without its trailing CR. It stays null until that line
     * is complete, and onTransportConnected sets it to null before each type 1 handshake.
     */
    public byte[] statusLine;
    /**
     * When true, the SOCKS5 request uses the bind command. The two replies then fill
     * localHost/localPort first and remoteHost/remotePort second.
     */
    public boolean bindMode;
    /**
     * Single-slot hand-off to eventThread. A caller sets opCode and arguments, and waitForDispatch
     * waits until opCode is back to 0, so only one operation can be parked at a time.
     */
    public PendingOperation eventQueue;
    /**
     * When true, reportStatus calls made from a thread other than eventThread are parked in
     * eventQueue; otherwise status events fire on the calling thread.
     */
    public boolean deferStatus;
    /**
     * Receives incoming bytes while connected and no receiveText call is collecting text, that is,
     * while receivedText is non-null.
     */
    public OutputStream outputStream;
    public boolean extendedEvents;
    public boolean pauseOnLineMode;
    public boolean reservedFlag;
    public boolean sessionOption;
    /**
     * Seconds. When positive, it replaces timeout for a waiting connect and overrides the
     * 20-second TLS wait in completeConnect.
     */
    public int connectTimeout;
    /**
     * Platform TLS wrapper, used when useBuiltinTls() is false and created on demand by
     * ensureSslConnection.
     */
    public SslConnection sslConnection;
    /**
     * Platform session and its saved state. onSslResult captures them after each handshake, and
     * the next startSsl offers them only when reuseSession is true.
     */
    public Object sslSession;
    public Object sslSessionState;
    public boolean sslClientFlag;
    public String cipherList;
    /**
     * Protocol mask used by the built-in TLS handler. When the platform wrapper is in use, the
     * value lives in the wrapper instead (see setSslProtocols).
     */
    public int sslProtocols;
    public int sizeLimit;
    /**
     * Last certificate seen by handle, kept even when rejected. With built-in TLS, buildAuthHeader
     * hands it to the authenticator as the server certificate.
     */
    public Credential lastCert;
    /**
     * Session from the last built-in TLS handshake. onTlsHandshakeDone stores it, and the next
     * TlsProtocolHandler receives it only if it is a TlsSession.
     */
    public Object tlsSession;
    public String tlsCiphers;
    public String tlsSignatureSchemes;
    public String tlsServerName;
    public String tlsNegotiatedInfo;
    public String tlsClientIdentity;
    public String tlsApplicationProtocols;
    public boolean tlsStrictRenegotiation;
    public boolean tlsCompression;
    public boolean tlsRevocationCheck;
    public byte[] tlsExtraBytes;
    public String tlsCurves;
    public String tlsSignatureAlgorithms;
    public String tlsCertSignatureAlgorithms;
    public String sslProviderName;
    public Credential trustedCert;
    public Credential secondaryTrustedCert;
    public Credential clientCert;
    /**
     * TLS progress. 3 marks a finished handshake and releases startSsl's wait loop, and
     * completeConnect moves 1 to 2 when activeSslMode is 2. Error, disconnect, stopSsl and
     * startTimer put it back to 0.
     */
    public int connectPhase;
    /**
     * Requested TLS start mode, 3 by default. applySslMode copies it into activeSslMode at each
     * connect, and hasSslStart treats 3 as no TLS.
     */
    public int sslStartMode;
    /**
     * Mode acted on by completeConnect. 1 starts TLS at once, 2 starts it on the call made in
     * phase 2, and any other value connects without TLS.
     */
    public int activeSslMode;
    public boolean clientSide;
    public boolean sslExtraOption;
    public boolean reuseSession;
    /**
     * Certificate-check flags for the platform and built-in TLS paths; runCommand reads and writes
     * whichever one matches the active provider.
     */
    public boolean socketTlsCheck;
    public boolean builtinTlsCheck;
    /**
     * When true, handle accepts every certificate before any thumbprint comparison.
     */
    public boolean trustAllCertificates;
    public boolean tlsExtendedCheck;
    /**
     * Receives certificate checks and log messages after this object has handled them. It is set
     * to the constructor's client when that client implements ResultCallback.
     */
    public ResultCallback chainedListener;
    public boolean tlsEnableExtensions;
    /**
     * null while receiveText is waiting. onDataIn stores the decoded text here, which also
     * switches later incoming data to outputStream.
     */
    public String receivedText;
    /**
     * Charset for receiveText decoding; null selects ByteBuilder.toString instead.
     */
    public String charsetName;
    /**
     * Event target, cast to ProtocolSession by every fire method; when it is null, events are
     * dropped.
     */
    public ResultCallback eventSink;
    public boolean sslStrict;
    /**
     * Passed to the ProxyConfig2 property readers in loadSystemProxy.
     */
    public boolean useSystemProxy;
    public boolean secureFlag;
    public boolean dispatchFlag;
    /**
     * When true, only the first chunkLength bytes of each incoming array are used. The record
     * splitter in onDataIn rewrites chunkLength to the size of each record it cuts.
     */
    public boolean useChunkLength;
    public int chunkLength;
    public String targetName;
    public String serverInfoText;
    public boolean sessionFlag;
    public String challengeText;
    /**
     * Threshold for receiveText. With a positive value, a partial read completes once readBuffer
     * holds at least this many bytes; 0 waits for a complete read.
     */
    public int readLimit;
    /**
     * When positive, incoming data is regrouped in pendingBuffer into records of exactly this many
     * bytes before it reaches dispatchData.
     */
    public int maxBufferLen;
    public ByteBuilder pendingBuffer;
    /**
     * Charset used to decode statusLine into the error text of a failed type 1 proxy reply.
     */
    public String httpCharset;
    public String certLabelText;
    public boolean reservedOption;

    /**
     * Sets every default and binds client as eventSink and chainedListener when it implements
     * ResultCallback. It then wraps socket in an anonymous SocketConnection whose callbacks
     * forward into this object. When a non-null socket is given, as for an accepted connection,
     * the remote endpoint is taken from it.
     */
    public ProxyConnection(Object client, Socket socket, Object parentListener) {
        super(parentListener);
        byte[] empty = Environment2.EMPTY_BYTES;
        lineTerminator = empty;
        bufferSize = 2048;
        remotePort = 0;
        remoteHost = "";
        localPort = 0;
        localHost = "";
        pendingAddress = "";
        connection = null;
        authDomain = "";
        httpAuthenticator = null;
        authEnabled = true;
        useSsl = false;
        dynamicMode = false;
        pendingCount = 0;
        pathName = "";
        proxySettings = new ProxyConfig();
        extraBytes = empty;
        savedLineMode = false;
        savedTerminator = empty;
        authHeaderBuilder = new AuthHeaderBuilder();
        proxyExceptions = "";
        readBuffer = new ByteBuilder();
        headerBuffer = new ByteBuilder();
        contentLength = 0;
        bytesRead = 0;
        chunked = false;
        statusLine = empty;
        bindMode = false;
        eventQueue = null;
        deferStatus = false;
        outputStream = null;
        extendedEvents = true;
        pauseOnLineMode = true;
        reservedFlag = false;
        sessionOption = false;
        connectTimeout = 0;
        sslConnection = null;
        sslSession = null;
        sslSessionState = null;
        sslClientFlag = false;
        cipherList = "*";
        sslProtocols = 4032;
        sizeLimit = 1024;
        lastCert = null;
        tlsSession = null;
        tlsCiphers = TlsProtocolHandler.DEFAULT_CIPHERS;
        tlsSignatureSchemes = TlsProtocolHandler.DEFAULT_SIGNATURE_SCHEMES;
        tlsServerName = "";
        tlsNegotiatedInfo = "";
        tlsClientIdentity = "";
        tlsApplicationProtocols = "";
        tlsStrictRenegotiation = false;
        tlsCompression = false;
        tlsRevocationCheck = false;
        tlsExtraBytes = empty;
        tlsCurves = TlsProtocolHandler.DEFAULT_CURVES;
        tlsSignatureAlgorithms = TlsProtocolHandler.DEFAULT_SIGNATURE_ALGORITHMS;
        tlsCertSignatureAlgorithms = TlsProtocolHandler.DEFAULT_CERT_SIGNATURE_ALGORITHMS;
        sslProviderName = "*";
        trustedCert = null;
        secondaryTrustedCert = null;
        clientCert = null;
        this.connectPhase = 0;
        sslStartMode = 3;
        this.activeSslMode = 3;
        clientSide = true;
        sslExtraOption = false;
        reuseSession = false;
        socketTlsCheck = false;
        builtinTlsCheck = true;
        trustAllCertificates = false;
        tlsExtendedCheck = true;
        chainedListener = null;
        tlsEnableExtensions = true;
        receivedText = "";
        charsetName = null;
        eventSink = null;
        sslStrict = true;
        useSystemProxy = true;
        secureFlag = false;
        dispatchFlag = false;
        useChunkLength = false;
        chunkLength = 0;
        targetName = "";
        serverInfoText = "";
        sessionFlag = false;
        challengeText = "";
        readLimit = 0;
        maxBufferLen = 0;
        pendingBuffer = new ByteBuilder();
        httpCharset = ByteUtil.defaultCharset;
        certLabelText = CertUtil.DEFAULT_LABEL;
        reservedOption = false;
        if (client instanceof ResultCallback) {
            eventSink = (ResultCallback) client;
        }
        if (client instanceof ResultCallback) {
            chainedListener = (ResultCallback) client;
        }
        sslStartMode = 3;
        // The queue must exist before the transport is built, because the transport's callbacks
        // may park work in it.
        eventQueue = new PendingOperation(this);
        connection = new SocketConnection(this, socket, parentListener) {

            // At end of stream, a ready-to-send event fires only when the connection is usable.
            // With sslStartMode 1 that needs connectPhase 3; otherwise it needs state 2. For
            // example, sslStartMode 1 with state 2 and phase 0 fires nothing.
            @Override
            public void handleEof() {
                ProxyConnection owner = ProxyConnection.this;
                int currentState = owner.state;
                int ready = 0;
                int connected = currentState == 2 ? 1 : 0;
                if (owner.sslStartMode == 1) {
                    if (owner.connectPhase == 3) {
                        ready = 1;
                    }
                } else {
                    ready = connected;
                }
                if (ready != 0) {
                    owner.fireReadyToSend();
                }
            }

            // Transport errors reach the owner only while connected; in any other state they are
            // dropped here.
            @Override
            public void reportError(CryptoException error) {
                ProxyConnection owner = ProxyConnection.this;
                if (owner.state == 2) {
                    owner.reportError(error);
                }
            }

            // Keeps the first error and clears the rate counters and TLS phase, then ends the
            // connect or the session. State 1 fails the connect with the stored error, or a new
            // one with code 32000. States 2 and 3 report a disconnect, and state 0 does nothing
            // more. The proxy lock is always released.
            @Override
            public void onError(CryptoException error) {
                ProxyConnection owner = ProxyConnection.this;
                if (error != null) {
                    owner.setError(error);
                }
                owner.resetCounters();
                owner.connectPhase = 0;
                int currentState = owner.state;
                if (currentState == 1) {
                    CryptoException lastError = owner.lastError;
                    owner.finishConnect(lastError == null ? new CryptoException(32000, StringDecoder.decode(4093, 31, 39)) : lastError);
                } else if (currentState != 0) {
                    owner.handleDisconnect(owner.lastError);
                }
                ProxyConfig settings = owner.proxySettings;
                if (settings != null) {
                    settings.locked = false;
                }
            }

            // Status codes and data from the transport go to the onConnectionStatus hook, which is
            // empty here.
            @Override
            public void onWritten(int code, byte[] data) {
                ProxyConnection.this.onConnectionStatus(code, data);
            }

            // All incoming bytes, handshake replies included, enter through onDataIn.
            @Override
            public void onData(byte[] data, boolean complete) {
                ProxyConnection.this.onDataIn(data, complete);
            }

            @Override
            public void onStart() {
                ProxyConnection.this.onSendComplete();
            }

            // A null error means the transport connected. The onSocketConnected hook runs first,
            // then onTransportConnected handles success and failure alike.
            @Override
            public void onFailure(CryptoException error) {
                if (error == null) {
                    ProxyConnection owner = ProxyConnection.this;
                    Socket connectedSocket = owner.connection.socket;
                    owner.onSocketConnected();
                }
                ProxyConnection.this.onTransportConnected(error);
            }
        };
        // The transport wraps an already open socket, so its peer becomes the remote endpoint.
        if (socket != null) {
            remoteHost = socket.getInetAddress().getHostAddress();
            remotePort = socket.getPort();
        }
    }

    /**
     * Accepts "*" (after trimming, in any case) without checks. Otherwise, each name between ';'
     * must give a positive CipherKey.lookup result when strict is true; non-strict calls never
     * throw. For "A;B" with B unknown and strict true, the exception names B.
     */
    public static void validateCipherList(boolean strict, String list) {
        if (ByteUtil.equalsIgnoreCaseText(list.trim(), "*")) {
            return;
        }
        String[] parts = ByteUtil.splitString(list, ";", true);
        for (int i = 0; i < parts.length; i++) {
            if ((strict && CipherKey.lookup(parts[i], Environment2.japaneseLocale) <= 0 ? 0 : 1) == 0) {
                throw new CryptoException(202, ConfigLoader.finish(new StringBuilder().append(StringDecoder.decode(4319, 38, 114)), parts[i], "."));
            }
        }
    }

    /**
     * Start mode 0 is run as mode 1, so both begin TLS as soon as the transport and any proxy are
     * connected.
     */
    public void applySslMode() {
        int mode = this.sslStartMode;
        activeSslMode = mode == 0 ? 1 : mode;
    }

    // Proxy handshake for the authentication schemes selected by proxy types 4 and 5.
    public final void processProxyResponse(byte[] data, boolean complete) {
        // Pieces are collected in readBuffer; in line mode an incomplete piece returns here and
        // waits for the rest of its line. Steps: 1 is the first status line, 2 the headers of the
        // challenge reply, 3 the body bytes, 4 the status of the authenticated reply, 5 the
        // remaining headers up to a blank line, and 6 a chunk-size line.
        ByteBuilder buffer = this.readBuffer;
        if (buffer.position == 0) {
            buffer.set(data);
        } else {
            buffer.append(data);
        }
        if (!complete && connection.lineMode) {
            return;
        }
        int step = proxyStep;
        // Target after a 2xx status in step 1 or step 4: step 5 reads past the remaining headers.
        int nextStep = 5;
        switch (step) {
            case 1:
                {
                    // The status code is the text between the first and second space, so "HTTP/1.1
                    // 407 Proxy Auth" gives code 407 and reason "Proxy Auth". 401, 407 and any 2xx
                    // are accepted; anything else closes the connection and throws 118.
                    String line = this.readBuffer.toText();
                    int start = line.indexOf(" ") + 1;
                    int end = line.indexOf(" ", start);
                    String code = line.substring(start, end);
                    String reason = line.substring(end + 1);
                    int status = Integer.parseInt(code.trim());
                    if (status != 401 && status != 407 && code.charAt(0) != '2') {
                        changeState(false, false);
                        logEvent(118, line);
                        String message = StringDecoder.decode(3481, 82, 43) + status + " " + reason;
                        throw new CryptoException(118, message);
                    }
                    this.readBuffer.clear();
                    // A 2xx means the proxy asked for no authentication, so the handshake skips to
                    // step 5. A 401 or 407 moves to step 2 to read the challenge headers.
                    if (code.charAt(0) == '2') {
                        proxyStep = nextStep;
                        return;
                    }
                    nextStep = 2;
                    proxyStep = nextStep;
                    return;
                }
            case 2:
                {
                    // One header line per call, split into name and value and compared without
                    // case against StringDecoder header names. The length header sets
                    // contentLength and restarts bytesRead. The challenge header stores the token
                    // after the scheme and a space in headerBuffer. A matching transfer token sets
                    // chunked.
                    String line = this.readBuffer.toText();
                    String name = AddressUtils.prefixBeforeColon(line);
                    String value = AddressUtils.stripScheme(line);
                    if (name.equalsIgnoreCase(StringDecoder.decode(3563, 14, 96))) {
                        contentLength = Integer.parseInt(value.trim());
                        bytesRead = 0;
                    } else if (name.equalsIgnoreCase(StringDecoder.decode(3577, 18, 86))) {
                        String scheme = getAuthScheme();
                        // Only a value longer than the scheme plus its space carries a token; a
                        // bare scheme leaves headerBuffer as it was.
                        if (value.length() > scheme.length() + 1) {
                            ByteBuilder headers = this.headerBuffer;
                            headers.set(ByteUtil.stringToBytesWithCharset(value.substring(scheme.length() + 1), headers.charset));
                        }
                    } else if (name.equalsIgnoreCase(StringDecoder.decode(3595, 17, 100)) && value.length() > 0
                            && value.equalsIgnoreCase(StringDecoder.decode(3612, 7, 117))) {
                        chunked = true;
                    }
                    // A complete empty line ends the headers. Chunked bodies go to step 6 for a
                    // size line. Otherwise step 3 switches the transport to raw reads, so body
                    // bytes arrive as they come rather than as lines.
                    if (complete && data.length == 0) {
                        int next;
                        if (chunked) {
                            next = 6;
                        } else {
                            next = 3;
                        }
                        proxyStep = next;
                        if (next == 3) {
                            connection.setDelimiter(Environment2.EMPTY_BYTES);
                            connection.setLineMode(false);
                        }
                    }
                    this.readBuffer.clear();
                    // With no body to skip, break leaves the switch and runs the end-of-body code
                    // now, which sends the authenticated request; otherwise the method waits for
                    // body bytes.
                    if (proxyStep == 3 && contentLength == 0) {
                        break;
                    }
                    return;
                }
            // Body bytes fall through to the counting code after the switch.
            case 3:
                break;
            case 4:
                {
                    // Status of the reply to the authenticated request. Only 2xx continues to step
                    // 5; on failure the stored challenge is logged and 118 is thrown.
                    String line = this.readBuffer.toText();
                    int start = line.indexOf(" ") + 1;
                    int end = line.indexOf(" ", start);
                    String code = line.substring(start, end);
                    String reason = line.substring(end + 1);
                    if (code.charAt(0) != '2') {
                        changeState(false, false);
                        logEvent(118, this.headerBuffer.toText());
                        String message = StringDecoder.decode(3676, 91, 101) + code + " " + reason;
                        throw new CryptoException(118, message);
                    }
                    this.readBuffer.clear();
                    proxyStep = nextStep;
                    return;
                }
            // Header lines of the successful reply are discarded. The complete empty line that
            // ends them restores the caller's line mode and delimiter and finishes the connect.
            case 5:
                this.readBuffer.clear();
                if (complete && data.length == 0) {
                    connection.setLineMode(savedLineMode);
                    connection.setDelimiter(savedTerminator);
                    completeConnect();
                }
                return;
            case 6:
                {
                    // Chunk sizes are hexadecimal: "1a" means 26 bytes to read in step 3, in raw
                    // mode. An empty line, such as the CRLF after a chunk, leaves the step
                    // unchanged.
                    ByteBuilder chunkBuffer = this.readBuffer;
                    if (chunkBuffer.position > 0) {
                        contentLength = Integer.parseInt(chunkBuffer.toText().trim(), 16);
                        bytesRead = 0;
                        proxyStep = 3;
                        connection.setDelimiter(Environment2.EMPTY_BYTES);
                        connection.setLineMode(false);
                    }
                    this.readBuffer.clear();
                    return;
                }
            default:
                return;
        }
        // Counts skipped body bytes: with contentLength 10, reads of 4 and 6 bytes reach 10 on the
        // second read. The transport then returns to CRLF lines. A non-zero chunk sends the loop
        // back to step 6, while a plain body or a zero-size chunk ends the reply.
        int read = bytesRead;
        ByteBuilder body = this.readBuffer;
        bytesRead = read + body.position;
        body.clear();
        if (bytesRead >= contentLength) {
            connection.setDelimiter(Environment2.CRLF_BYTES);
            connection.setLineMode(true);
            if (chunked && contentLength > 0) {
                proxyStep = 6;
                return;
            }
            // The stored challenge and the proxy credentials build the answer, sent as a new
            // request on the same proxy connection. Counters are reset and step 4 waits for its
            // status.
            String scheme = getAuthScheme();
            ProxyConfig settings = this.proxySettings;
            String authorization = buildAuthHeader(scheme, settings.user, settings.password, remoteHost, this.headerBuffer.toText());
            send((StringDecoder.decode(3619, 8, 91) + remoteHost + ":" + remotePort + " " + httpVersion + "\r\n" + StringDecoder.decode(3627, 21, 94) + getAuthScheme() + " " + authorization + "\r\n"
                    + StringDecoder.decode(3648, 28, 12) + "\r\n" + getExtraHeaderLine() + "\r\n").getBytes());
            chunked = false;
            contentLength = 0;
            bytesRead = 0;
            proxyStep = 4;
        }
    }

    /**
     * Applies only to the platform wrapper, creating it if needed. After dispose,
     * ensureSslConnection returns false and the value is dropped.
     */
    public void setSslFlags(int sslFlags) {
        if (ensureSslConnection()) {
            sslConnection.sslFlags = sslFlags;
        }
    }

    /**
     * Needs httpAuthenticator, which exists only after buildAuthHeader has run, as sendAuthConnect
     * arranges.
     */
    public String getAuthTrace() {
        return httpAuthenticator.trace.toString();
    }

    /**
     * Same as logMessage, but holding lock while the message is handed on.
     */
    public void logMessageLocked(String message) {
        synchronized (lock) {
            logMessage(message);
        }
    }

    public void resetSessionCache() {
        synchronized (lock) {
        }
    }

    public String getProxyExceptions() {
        return proxyExceptions;
    }

    /**
     * Called once the transport and any proxy handshake are done: reports status, decides on TLS
     * with auto-read off, and finishes the connect. The TLS wait is timeout seconds when a timer
     * is running, else 20, and a positive connectTimeout overrides both; with no timer and
     * connectTimeout 0 the wait is 20 seconds.
     */
    public final void completeConnect() {
        markActivity();
        if (isProxyActive()) {
            reportStatus(StringDecoder.decode(4357, 29, 106), null);
        }
        reportStatus(StringDecoder.decode(4386, 32, 16), null);
        try {
            // Auto-read stays off until the final settings below are applied, after which
            // autoResume is restored.
            connection.setAutoRead(false);
            int waitSeconds = timerStart != 0L ? this.timeout : 20;
            if (getConnectTimeout() > 0) {
                waitSeconds = getConnectTimeout();
            }
            int mode = this.activeSslMode;
            boolean done = true;
            // Mode 1 starts TLS now. Mode 2 defers it: phase 1 becomes phase 2, and reading
            // resumes with CRLF lines without finishing the connect; a later call in phase 2
            // starts TLS. In phase 0, or in any other mode, done stays true and no TLS starts.
            if (mode != 1) {
                if (mode == 2) {
                    int phase = this.connectPhase;
                    if (phase != 0) {
                        if (phase == 1) {
                            this.connectPhase = 2;
                            connection.setDelimiter(Environment2.CRLF_BYTES);
                            connection.setAutoRead(true);
                            return;
                        }
                        if (phase == 2) {
                            done = startSsl(waitSeconds);
                        }
                    }
                }
            } else {
                done = startSsl(waitSeconds);
            }
            // Final setup: the caller's delimiter, chunk size and line mode replace the handshake
            // ones, and finishConnect sets state 2. Auto-read then returns to autoResume, and
            // threads waiting on lock are woken.
            if (done) {
                connection.setDelimiter(lineTerminator);
                connection.setReadChunkSize(bufferSize);
                connection.setLineMode(lineMode);
                finishConnect(null);
                connection.setAutoRead(autoResume);
                lock.notifyAll();
            }
        } catch (Exception e) {
            setError(e);
            finishConnect(lastError);
            try {
                connection.changeState(false, false);
            } catch (CryptoException ignored) {}
        }
    }

    /**
     * From a thread other than eventThread, the call is parked as opCode 5 and runs there.
     * Otherwise it resets phase and state to 0, unlocks the proxy, reports status and fires a
     * disconnect event. That event carries code 0 and "OK" for a normal close, or the error's code
     * and message.
     */
    public void handleDisconnect(CryptoException error) {
        if (eventThread != null && Thread.currentThread() != eventThread) {
            PendingOperation op = eventQueue;
            op.opCode = 5;
            op.request = error;
            waitForDispatch();
            return;
        }
        int code = 0;
        connectPhase = 0;
        state = 0;
        ProxyConfig settings = this.proxySettings;
        if (settings != null) {
            settings.locked = false;
        }
        reportStatus(StringDecoder.decode(4553, 25, 26), error);
        String message;
        if (error != null) {
            code = error.errorCode;
            message = error.getMessage();
        } else {
            message = "OK";
        }
        fireDisconnected(code, message);
    }

    /**
     * Refused with 212 while connecting or connected; applySslMode copies the mode into
     * activeSslMode only at connect.
     */
    public void setSslStartMode(int mode) {
        synchronized (lock) {
            int current = state;
            if (current == 1 || current == 2) {
                throw new CryptoException(212, StringDecoder.decode(1809, 34, 28));
            }
            if (mode != this.sslStartMode) {
                this.sslStartMode = mode;
            }
        }
    }

    public void onRawData(byte[] data) {}

    /**
     * False when no proxy type is set, or when changeState disabled the proxy because the remote
     * endpoint matched proxyExceptions.
     */
    public boolean isProxyActive() {
        ProxyConfig settings = this.proxySettings;
        return settings != null && settings.proxyType != 0 && settings.enabled;
    }

    /**
     * Passes the same parent on to the transport, so both objects share it.
     */
    @Override
    public void setSession(Object parent) {
        super.setSession(parent);
        SocketConnection base = this.connection;
        if (base != null) {
            base.setSession(parent);
        }
    }

    // Proxy handshake for proxy type 8, answering the proxy's challenge.
    public final void processDigestProxyResponse(byte[] data, boolean complete) {
        // Same collection rule as processProxyResponse. The nested tests act as a switch on
        // proxyStep: 1 is the first status, 2 the challenge headers, 3 body bytes, 4 sending the
        // authorization, 5 the authorized status and 7 a chunk-size line. 6 means done, and other
        // steps do nothing. readBuffer is cleared at the end of every call that reaches the label.
        ByteBuilder buffer = this.readBuffer;
        if (buffer.position == 0) {
            buffer.set(data);
        } else {
            buffer.append(data);
        }
        if (!complete && connection.lineMode) {
            return;
        }
        int step = proxyStep;
        handled: {
            if (step != 1) {
                if (step != 2) {
                    if (step != 3) {
                        if (step != 4) {
                            if (step != 5) {
                                if (step != 7) {
                                    break handled;
                                }
                                // Hexadecimal chunk size. "0" ends the body: raw mode is set and
                                // step 4 waits, so the next arriving data sends the authorization.
                                // A non-zero size continues with step 3, and text that does not
                                // parse fails with 118.
                                try {
                                    int size = contentLength = Integer.parseInt(this.readBuffer.toText().trim(), 16);
                                    bytesRead = 0;
                                    if (size == 0) {
                                        connection.setLineMode(false);
                                        connection.setDelimiter(Environment2.EMPTY_BYTES);
                                        proxyStep = 4;
                                        break handled;
                                    }
                                    proxyStep = 3;
                                    break handled;
                                } catch (Exception e) {
                                    throw new CryptoException(118, StringDecoder.decode(3259, 32, 0) + CryptoException.describeCause(e));
                                }
                            }
                            // Status of the authorized reply. A 2xx moves to step 6, restores the
                            // caller's line mode and delimiter and completes the connect; anything
                            // else closes, logs the headers and throws 118.
                            String line = this.readBuffer.toText();
                            int start = line.indexOf(" ") + 1;
                            int end = line.indexOf(" ", start);
                            String code = line.substring(start, end);
                            String reason = line.substring(end + 1);
                            if (code.charAt(0) != '2') {
                                changeState(false, false);
                                logEvent(118, headerBuffer.toText());
                                String message = StringDecoder.decode(3388, 93, 65) + code + " " + reason;
                                throw new CryptoException(118, message);
                            }
                            this.readBuffer.clear();
                            proxyStep = 6;
                            connection.setLineMode(savedLineMode);
                            connection.setDelimiter(savedTerminator);
                            completeConnect();
                            break handled;
                        }
                    } else {
                        // Step 3 counts raw body bytes. A plain body ends when the count reaches
                        // contentLength and moves to step 4, which falls through to the send below
                        // in the same call. A chunked body moves to step 7 for the next size line,
                        // and while a chunk is incomplete 2 more are added to the count.
                        int read = bytesRead + data.length;
                        bytesRead = read;
                        boolean isChunked = chunked;
                        if (!isChunked && read < contentLength) {
                            break handled;
                        }
                        if (isChunked) {
                            if (read < contentLength) {
                                bytesRead = read + 2;
                                break handled;
                            }
                            proxyStep = 7;
                            break handled;
                        }
                        proxyStep = 4;
                    }
                    // Credentials, a StringDecoder method name and proxySettings.extraData feed
                    // authHeaderBuilder, which already holds the parsed challenge. Its header
                    // value completes a request to the same host:port as the first one, and step 5
                    // waits for its status.
                    AuthHeaderBuilder builder = this.authHeaderBuilder;
                    ProxyConfig settings = this.proxySettings;
                    builder.setCredentials(settings.user, settings.password);
                    this.authHeaderBuilder.setRequest(StringDecoder.decode(3291, 7, 84), this.proxySettings.extraData, Environment2.EMPTY_BYTES);
                    String authorization = this.authHeaderBuilder.buildAuthorizationHeader();
                    send((StringDecoder.decode(3298, 8, 38) + remoteHost + ":" + remotePort + " " + httpVersion + "\r\n" + StringDecoder.decode(3306, 17, 35) + "\r\n"
                            + StringDecoder.decode(3323, 28, 40) + "\r\n" + StringDecoder.decode(3351, 16, 67) + "\r\n" + StringDecoder.decode(3367, 21, 66) + authorization
                            + "\r\n" + getExtraHeaderLine() + "\r\n").getBytes());
                    proxyStep = 5;
                } else {
                    // Step 2 reads one header per call. A blank line ends the headers: chunked
                    // goes to step 7, otherwise step 3 in raw mode. The length header sets
                    // contentLength and clears chunked, a challenge whose value starts with the
                    // expected scheme token is parsed into authHeaderBuilder, and a matching
                    // transfer token sets chunked.
                    String line = this.readBuffer.toText();
                    if (line.length() == 0) {
                        if (chunked) {
                            proxyStep = 7;
                            break handled;
                        }
                        proxyStep = 3;
                        connection.setLineMode(false);
                        connection.setDelimiter(Environment2.EMPTY_BYTES);
                    }
                    String name = AddressUtils.prefixBeforeColon(line);
                    String value = AddressUtils.stripScheme(line);
                    if (name.equalsIgnoreCase(StringDecoder.decode(3197, 14, 80))) {
                        contentLength = Integer.parseInt(value.trim());
                        bytesRead = 0;
                        chunked = false;
                    } else if (name.equalsIgnoreCase(StringDecoder.decode(3211, 18, 97))) {
                        if (value.toLowerCase().trim().startsWith(StringDecoder.decode(3229, 6, 71))) {
                            this.authHeaderBuilder.parseChallenge(value);
                        }
                    } else if (name.equalsIgnoreCase(StringDecoder.decode(3235, 17, 55)) && value.length() > 0
                            && value.equalsIgnoreCase(StringDecoder.decode(3252, 7, 66))) {
                        chunked = true;
                    }
                }
            } else {
                // First status: 401, 407 or 2xx are accepted, and anything else closes and throws
                // 118. A 2xx means there is no challenge, so the handshake ends at once as in step
                // 5; 401 or 407 moves to step 2 to read the challenge.
                String line = this.readBuffer.toText();
                int start = line.indexOf(" ") + 1;
                int end = line.indexOf(" ", start);
                String code = line.substring(start, end);
                String reason = line.substring(end + 1);
                int status = Integer.parseInt(code.trim());
                if (status != 401 && status != 407 && code.charAt(0) != '2') {
                    changeState(false, false);
                    logEvent(118, line);
                    String message = StringDecoder.decode(3113, 84, 81) + status + " " + reason;
                    throw new CryptoException(118, message);
                }
                this.readBuffer.clear();
                if (code.charAt(0) != '2') {
                    proxyStep = 2;
                } else {
                    proxyStep = 6;
                    connection.setLineMode(savedLineMode);
                    connection.setDelimiter(savedTerminator);
                    completeConnect();
                }
            }
        }
        this.readBuffer.clear();
    }

    /**
     * Start mode 3 means no TLS, so any other value asks for TLS.
     */
    public boolean hasSslStart() {
        return sslStartMode != 3;
    }

    /**
     * Builds the base64 value of an authorization header. The authenticator is created once with
     * useSsl and dynamicMode and bound to the server certificate: lastCert with built-in TLS, else
     * the platform wrapper's serverCert, or null with no wrapper. Options are copied on every
     * call, and challenge text first goes through ByteUtil.transformAll(1, ...). A null response
     * gives an empty value, and any failure becomes a CryptoException with code 0.
     */
    public String buildAuthHeader(String scheme, String user, String password, String host, String challenge) {
        if (this.httpAuthenticator == null) {
            NtlmAuthenticator created = new NtlmAuthenticator(false, useSsl, dynamicMode);
            this.httpAuthenticator = created;
            created.secure = secureFlag;
            Credential certificate;
            if (useBuiltinTls()) {
                certificate = lastCert;
            } else {
                SslConnection ssl = sslConnection;
                certificate = ssl != null ? ssl.serverCert : null;
            }
            created.serverCert = certificate;
        }
        NtlmAuthenticator authenticator = this.httpAuthenticator;
        authenticator.targetName = targetName;
        authenticator.serverInfo = serverInfoText;
        authenticator.challengeText = challengeText;
        authenticator.sessionFlag = sessionFlag;
        try {
            authenticator.enabled = authEnabled;
            byte[] challengeBytes = ByteUtil.transformAll(1, ByteUtil.toBytes(challenge));
            byte[] response = this.httpAuthenticator.createResponse(scheme, user, authDomain, password, host, challengeBytes);
            if (response == null) {
                return "";
            }
            // Line breaks from the encoder are removed so the value fits on one header line.
            return ByteUtil.bytesToRawString(ByteUtil.base64Encode(response, 0, response.length, true)).replaceAll("\r\n", "");
        } catch (Exception e) {
            throw new CryptoException(0, CryptoException.describeCause(e));
        }
    }

    public void onSendComplete() {}

    /**
     * Explicit disposal outside shutdown first disconnects, ignoring errors, and drops the queue.
     * The transport is always closed before the base class cleans up.
     */
    @Override
    public void dispose(boolean disposing) {
        if (disposing && !shuttingDown) {
            try {
                changeState(false, false);
            } catch (Exception e) {}
            eventQueue = null;
        }
        SocketConnection base = this.connection;
        if (base != null) {
            base.disconnect(true);
        }
        super.dispose(disposing);
    }

    public void onAuthTrace(int level, String trace, String label) {}

    /**
     * Starts TLS under lock and returns true when completeConnect may finish the connect. The
     * platform path wraps the current socket with sslConnection; the built-in path installs a
     * TlsProtocolHandler on the transport. With waitSeconds positive, both wait until connectPhase
     * is 3 or state changes. Ending in state 0 throws the TLS error, or a new error with code
     * 32000.
     */
    public final boolean startSsl(int waitSeconds) {
        synchronized (lock) {
            boolean builtin = useBuiltinTls();
            boolean sameSocket = false;
            if (!builtin) {
                // When no wrapper exists yet, it is created through applySslProvider with the
                // stored provider name.
                if (sslConnection == null) {
                    applySslProvider(this.sslProviderName);
                }
                SslConnection ssl = sslConnection;
                Credential certificate = this.clientCert;
                Credential previous = ssl.clientCert;
                ssl.clientCert = certificate;
                // Keys, trust and context are rebuilt when the client certificate was removed or
                // replaced by another object. The same object as last time keeps the cached
                // context.
                if (certificate == null && previous != null || certificate != null && certificate != previous) {
                    ssl.resetKeys();
                    ssl.resetTrust();
                    ssl.resetContext();
                }
                SslConnection current = sslConnection;
                current.trustedCert = trustedCert;
                current.applicationProtocols = tlsApplicationProtocols;
                current.revocationCheck = tlsRevocationCheck;
                Socket socket = connection.socket;
                // A socket that is already wrapped needs no new handshake.
                if (current.isSslSocket(socket)) {
                    return true;
                }
                // A previous platform session is offered only when reuseSession is set.
                Object session = reuseSession ? sslSession : null;
                connection.configureSocket(socket, true);
                connection.setReading(true);
                if (session != null) {
                    sslConnection.restoreSession(sslSessionState);
                }
                SslConnection wrapper = sslConnection;
                String host = this.remoteHost;
                boolean client = this.clientSide;
                boolean clientFlag = sslClientFlag;
                boolean strict = sslStrict;
                wrapper.plainSocket = socket;
                // Cipher suites are chosen for the role. The handshake runs only if wrapping
                // raised no error, and on the server side the peer is not asked for a certificate.
                wrapper.connect(socket, host, clientFlag, session, strict);
                wrapper.configureCipherSuites(client);
                if (wrapper.lastError == null) {
                    if (!client) {
                        wrapper.sslSocket.setNeedClientAuth(false);
                    }
                    wrapper.handshake(false);
                }
                SSLSocket sslSocket = wrapper.sslSocket;
                CryptoException error = sslConnection.lastError;
                // Wrapper errors leave through completeConnect's catch, which fails the connect.
                if (error != null) {
                    throw error;
                }
                logMessage(StringDecoder.decode(4124, 28, 100));
                // Waits in slices of the time left before the deadline; 20 seconds puts the
                // deadline 20000 ms ahead. The loop also ends when state leaves its start value,
                // so a disconnect during the handshake ends the wait early.
                if (waitSeconds > 0) {
                    long deadline = System.currentTimeMillis() + waitSeconds * 1000;
                    int startState = state;
                    while (connectPhase != 3 && state == startState) {
                        waitFor((int) (deadline - System.currentTimeMillis()));
                    }
                    if (state == 0) {
                        CryptoException sslError = sslConnection.lastError;
                        if (sslError != null) {
                            throw sslError;
                        }
                        throw new CryptoException(32000, StringDecoder.decode(4152, 48, 88));
                    }
                }
                // True only when the transport already uses the TLS socket; on false,
                // completeConnect returns without finishing.
                if (sslSocket == connection.socket) {
                    sameSocket = true;
                }
                return sameSocket;
            }
            // The built-in path rejects unknown cipher names before any handshake starts.
            validateCipherList(true, cipherList);
            // The handler takes all TLS options from fields. The peer host is remoteHost for a
            // client and the local address for a server. An empty cipher list becomes "*", and all
            // names are upper-cased. certCheck reads builtinTlsCheck here, since this path runs
            // only with built-in TLS.
            TlsProtocolHandler handler = new TlsProtocolHandler(this.clientSide, 0);
            handler.extensionsEnabled = tlsEnableExtensions;
            handler.ciphers = tlsCiphers;
            handler.signatureSchemes = tlsSignatureSchemes;
            handler.curves = tlsCurves;
            handler.signatureAlgorithms = this.tlsSignatureAlgorithms;
            handler.certSignatureAlgorithms = tlsCertSignatureAlgorithms;
            handler.serverName = tlsServerName;
            handler.extraBytes = tlsExtraBytes;
            handler.strictRenegotiation = tlsStrictRenegotiation;
            handler.sizeLimit = sizeLimit;
            handler.compression = tlsCompression;
            handler.owner = this;
            if (this instanceof TlsCallback) {
                handler.callback = (TlsCallback) this;
            }
            handler.clientIdentity = tlsClientIdentity;
            handler.applicationProtocols = tlsApplicationProtocols;
            handler.revocationCheck = tlsRevocationCheck;
            handler.clientCert = this.clientCert;
            handler.resumeRequested = false;
            // Only a stored TlsSession is offered for resumption; any other object is ignored.
            Object session = tlsSession;
            if (session instanceof TlsSession) {
                handler.session = (TlsSession) session;
            }
            handler.protocols = sslProtocols;
            handler.peerHost = this.clientSide ? this.remoteHost : getLocalHost();
            handler.reuseSession = reuseSession;
            handler.certCheck = useBuiltinTls() ? builtinTlsCheck : socketTlsCheck;
            String ciphers = cipherList;
            handler.cipherList = (ciphers == null || ciphers.length() == 0 ? "*" : ciphers).toUpperCase();
            handler.extendedCheck = tlsExtendedCheck;
            logMessage(StringDecoder.decode(4200, 28, 24));
            if (Environment2.japaneseLocale) {
                logMessage(StringDecoder.decode(4228, 43, 112));
            }
            // Installs the handler on the transport. onTlsHandshakeDone later reads it back as
            // connection.session3 and sets connectPhase to 3.
            connection.setSession(handler);
            if (waitSeconds > 0) {
                long deadline = System.currentTimeMillis() + waitSeconds * 1000;
                int startState = state;
                while (connectPhase != 3 && state == startState) {
                    waitFor((int) (deadline - System.currentTimeMillis()));
                }
                if (state == 0) {
                    CryptoException tlsError = handler.error;
                    if (tlsError != null) {
                        throw tlsError;
                    }
                    throw new CryptoException(32000, StringDecoder.decode(4271, 48, 28));
                }
            }
            // Negotiated details are copied only after the wait ended in a usable state, or when
            // no wait was asked for.
            tlsNegotiatedInfo = handler.negotiatedInfo;
            return true;
        }
    }

    public void onConnectionStatus(int code, byte[] data) {}

    /**
     * Ready-to-send event for the session listener; eventSink must be a ProtocolSession.
     */
    public final void fireReadyToSend() {
        ResultCallback sink = eventSink;
        if (sink != null) {
            ((ProtocolSession) sink).onStart();
        }
    }

    /**
     * Stored as the transport's maxBytesPerSec under lock.
     */
    public void setTimeLimit(long limit) {
        synchronized (lock) {
            connection.maxBytesPerSec = limit;
        }
    }

    /**
     * Wakes eventThread, then polls every 20 ms until the parked operation has run and reset
     * opCode to 0, or until an error is stored.
     */
    public void waitForDispatch() {
        lock.notifyAll();
        while (lastError == null && eventQueue.opCode != 0) {
            AddressUtils.waitMillis(lock, 20);
        }
    }

    /**
     * extra is not forwarded; only source, code and description reach the listener.
     */
    public void fireStatus(String source, int code, String description, String extra) {
        ResultCallback sink = eventSink;
        if (sink != null) {
            ((ProtocolSession) sink).onNotify(source, code, description);
        }
    }

    public void setTrafficClass(int trafficClass) {
        synchronized (lock) {
            connection.setTrafficClass(trafficClass);
        }
    }

    /**
     * With deferStatus set and a caller off eventThread, the event is parked as opCode 7.
     * Otherwise it fires here, with code 0 and "OK" when there is no error, or the error's code
     * and message.
     */
    public void reportStatus(String status, CryptoException error) {
        if (deferStatus && eventThread != null && Thread.currentThread() != eventThread) {
            PendingOperation op = eventQueue;
            op.opCode = 7;
            op.label = status;
            op.request = error;
            waitForDispatch();
            return;
        }
        if (error == null) {
            fireStatus(status, 0, "OK", "");
        } else {
            fireStatus(status, error.errorCode, error.getMessage(), "");
        }
    }

    /**
     * Allowed only when idle or disconnecting, because the bind command is chosen when the SOCKS5
     * request is built.
     */
    public void setBindMode(boolean enabled) {
        synchronized (lock) {
            if (state != 0 && state != 3) {
                String errMsg = StringDecoder.decode(1764, 45, 106);
                throw new CryptoException(211, errMsg);
            }
            bindMode = enabled;
        }
    }

    /**
     * Off eventThread, the result is parked as opCode 6, and after the wait finishSslHandshake is
     * also called here. On eventThread, a result for a socket other than the transport's current
     * one is ignored. Otherwise the first error is stored and a success or failure status is
     * reported before the handshake is finished.
     */
    public void handleSslResult(CryptoException error, Object tag, Object payload) {
        if (eventThread != null && Thread.currentThread() != eventThread) {
            PendingOperation op = eventQueue;
            op.opCode = 6;
            op.request = error;
            op.tag = tag;
            op.payload = payload;
            waitForDispatch();
            finishSslHandshake(error, tag, payload, false);
            return;
        }
        if (connection.socket != tag) {
            return;
        }
        String status;
        if (error != null) {
            setError(error);
            status = StringDecoder.decode(4463, 22, 74);
        } else {
            status = StringDecoder.decode(4485, 23, 122);
        }
        reportStatus(status, this.lastError);
        finishSslHandshake(error, tag, payload, false);
    }

    // Address field of a SOCKS request: type 1 with four IPv4 bytes, or type 3 with a length-prefixed name.
    public final byte[] encodeAddress(String host) {
        byte[] addrBytes;
        StringTokenizer tok = new StringTokenizer(host, ".");
        int i = 1;
        addrBytes = new byte[5];
        addrBytes[0] = 1;
        while (tok.hasMoreTokens()) {
            if (i > 4) {
                i = 6;
                break;
            }
            try {
                addrBytes[i++] = (byte) Integer.parseInt(tok.nextToken().trim());
            } catch (NumberFormatException nfe) {
                i = 6;
                break;
            }
        }
        if (i == 1 || i == 6) {
            byte len = (byte) host.length();
            addrBytes = new byte[len + 2];
            addrBytes[0] = 3;
            addrBytes[1] = len;
            System.arraycopy(ByteUtil.toBytes(host), 0, addrBytes, 2, len);
        }
        return addrBytes;
    }

    /**
     * Results for a socket that is no longer the transport's are ignored, and quiet calls do
     * nothing else. A non-null payload socket replaces the transport's socket. Without an error it
     * is configured, reading is switched off and it gets a 2-second read timeout; with an error
     * the connection is closed. The connect finishes if connected or failed, and connectPhase 3
     * releases startSsl's wait.
     */
    public void finishSslHandshake(CryptoException error, Object tag, Object payload, boolean quiet) {
        if (connection.socket != tag) return;
        if (!quiet) {
            if (lastError != null) {
                try { changeState(false, false); } catch (CryptoException ignored) {}
            }
            Socket proxySock = (Socket) payload;
            if (proxySock != null) connection.setSocket(proxySock);
            if (lastError == null) {
                if (proxySock != null) {
                    connection.configureSocket(proxySock, false);
                    try {
                        connection.setReading(false);
                        proxySock.setSoTimeout(2000);
                    } catch (Exception ignored) {}
                }
            } else {
                try { changeState(false, false); } catch (CryptoException ignored) {}
            }
            if (state == 2 || error != null) finishConnect(error);
            connectPhase = 3;
        }
    }

    public int getTrafficClass() {
        return connection.trafficClass;
    }

    /**
     * Request layout: version 5, command, reserved 0, the address from encodeAddress, then the
     * port high byte and low byte; port 8080 gives 0x1F, 0x90. The transport then reads 5 bytes,
     * enough for the reply's fixed fields and the first address byte. pendingAddress is null, so a
     * connect reply completes at once.
     */
    public final void sendSocks5Request() {
        pendingAddress = null;
        connection.setReadChunkSize(5);
        // Bind uses command 2 with an empty name and port 0. Both endpoints are cleared so that
        // the first reply fills the local one and the second the remote one.
        if (bindMode) {
            localHost = "";
            localPort = 0;
            remoteHost = "";
            remotePort = 0;
            byte[] addr = encodeAddress("");
            int addrLen = addr.length;
            byte[] req = new byte[addrLen + 5];
            req[0] = 5; req[1] = 2; req[2] = 0;
            System.arraycopy(addr, 0, req, 3, addrLen);
            req[addrLen + 3] = 0; req[addrLen + 4] = 0;
            send(req);
        } else {
            byte[] addr = encodeAddress(remoteHost);
            int addrLen = addr.length;
            byte[] req = new byte[addrLen + 5];
            req[0] = 5; req[1] = 1; req[2] = 0;
            System.arraycopy(addr, 0, req, 3, addrLen);
            int port = this.remotePort;
            req[addrLen + 3] = (byte) (port >> 8);
            req[addrLen + 4] = (byte) (port & 0xFF);
            send(req);
        }
    }

    /**
     * The wrapper's plain socket, when known, is closed instead of proxySock.
     */
    public void closeSockets(boolean keepPlain, Socket proxySock) throws IOException {
        SslConnection ssl = sslConnection;
        Socket plain = null;
        SSLSocket sslSock = (ssl != null) ? ssl.sslSocket : null;
        if (ssl != null) plain = ssl.plainSocket;
        closeSocketPair(keepPlain, sslSock, plain != null ? plain : proxySock);
    }

    public boolean isSecureFlag() {
        return secureFlag;
    }

    /**
     * The TLS socket is closed only while TLS is active, and the plain one unless keepPlain is
     * set. The wrapper forgets the plain socket once it is closed.
     */
    public void closeSocketPair(boolean keepPlain, Socket sslSock, Socket proxySock) throws IOException {
        if (sslSock != null && isSslActive()) sslSock.close();
        if (proxySock != null && !keepPlain) {
            proxySock.close();
            SslConnection ssl = sslConnection;
            if (ssl != null && proxySock == ssl.plainSocket) ssl.plainSocket = null;
        }
    }

    public boolean isKeepAlive() {
        return connection.keepAlive;
    }

    /**
     * Central connect and disconnect. A waiting connect with a positive connectTimeout uses it as
     * timeout until the finally block restores the old value, and the timer starts whenever
     * timeout is positive; a waiting disconnect cancels a running timer. Connect picks the proxy,
     * targets the transport and resets per-connect state; disconnect sets state 3. With wait,
     * doEvents is pumped until state leaves its start value.
     */
    public void changeState(boolean connect, boolean wait) {
        int savedTimeout = this.timeout;
        long savedTimerStart = timerStart;
        int restore;
        if (connect && wait) {
            int limit = connectTimeout;
            if (limit > 0) {
                this.timeout = limit;
                restore = 1;
            } else {
                restore = 0;
            }
            if (this.timeout > 0) {
                startTimer();
            }
        } else {
            if (!connect && wait && savedTimeout > 0) {
                cancelTimer();
            }
            restore = 0;
        }
        try {
            if (connect) {
                applySslMode();
                // When proxySettings.secure is set, the proxy is detected by asking the default
                // ProxySelector about two URIs with StringDecoder schemes. An HTTP answer gives
                // type 1 and a SOCKS answer type 3. With neither, a host outside the no-proxy
                // rules reads the system properties, and one inside them gets type 0. If the first
                // lookup throws, both stay NO_PROXY.
                if (!isConnected()) {
                    ProxyConfig settings = this.proxySettings;
                    if (settings != null && settings.secure) {
                        Proxy socksProxy = Proxy.NO_PROXY;
                        Proxy httpProxy;
                        detect: {
                            try {
                                httpProxy = (Proxy) ProxySelector.getDefault()
                                        .select(new URI(StringDecoder.decode(2740, 5, 87), null, remoteHost, remotePort, null, null, null)).get(0);
                            } catch (Exception e) {
                                httpProxy = socksProxy;
                                break detect;
                            }
                            try {
                                socksProxy = (Proxy) ProxySelector.getDefault()
                                        .select(new URI(StringDecoder.decode(2745, 6, 99), null, remoteHost, remotePort, null, null, null)).get(0);
                            } catch (Exception e) {}
                        }
                        if (httpProxy.type() == Proxy.Type.HTTP) {
                            this.proxySettings.setHost(((InetSocketAddress) httpProxy.address()).getHostName());
                            this.proxySettings.setPort(((InetSocketAddress) httpProxy.address()).getPort());
                            this.proxySettings.setProxyType(1);
                        } else if (socksProxy.type() == Proxy.Type.SOCKS) {
                            this.proxySettings.setHost(((InetSocketAddress) socksProxy.address()).getHostName());
                            this.proxySettings.setPort(((InetSocketAddress) socksProxy.address()).getPort());
                            this.proxySettings.setProxyType(3);
                        } else if (!ProxyConfig2.matchesNoProxyRule(remoteHost, remotePort, null)) {
                            loadSystemProxy();
                        } else {
                            this.proxySettings.setProxyType(0);
                        }
                    }
                }
                // Proxy exceptions apply to every connect, detected or configured. A match
                // disables the proxy, so the transport goes straight to remoteHost:remotePort.
                boolean bypass = ProxyConfig2.matchesNoProxyList(proxyExceptions, remoteHost, remotePort, null);
                ProxyConfig settings = this.proxySettings;
                if (settings != null) {
                    settings.enabled = !bypass;
                }
                if (isProxyActive()) {
                    connection.setRemoteHost(this.proxySettings.host);
                    connection.setRemotePort(this.proxySettings.port);
                } else {
                    connection.setRemoteHost(remoteHost);
                    connection.setRemotePort(remotePort);
                }
                // Fresh state for this attempt. State 1 routes incoming data to the proxy
                // handshakes in onDataIn, and the stored error is cleared because setError keeps
                // only the first one.
                tlsNegotiatedInfo = "";
                state = 1;
                proxyStep = 0;
                readBuffer.clear();
                setError(null);
                connection.setAutoRead(true);
            } else {
                // Disconnecting while idle only closes the transport.
                if (state == 0) {
                    connection.changeState(false, false);
                    return;
                }
                state = 3;
            }
            // closeMode records whether this call waits; handshake errors read it to force state 0
            // and so end the loop below.
            closeMode = wait ? 1 : 2;
            int startState = state;
            try {
                // A transport failure leaves state 0, so the connection can be tried again.
                connection.changeState(connect, wait);
            } catch (CryptoException err) {
                state = 0;
                throw err;
            }
            // Waits for state to change: a connect ends at 2 or 0, a disconnect at 0. An error
            // from doEvents resets state, closes the transport, reports a disconnect if the
            // session had been up, and is rethrown.
            if (closeMode == 1) {
                while (startState == state) {
                    try {
                        doEvents();
                    } catch (CryptoException err) {
                        boolean wasConnected = state == 2;
                        state = 0;
                        connection.changeState(false, false);
                        if (wasConnected) {
                            handleDisconnect(err);
                        }
                        throw err;
                    }
                }
            }
        } finally {
            // Timer values are restored only when connectTimeout replaced timeout, and timerStart
            // comes back only when timerRestore is set.
            if (restore != 0) {
                this.timeout = savedTimeout;
                if (timerRestore) {
                    timerStart = savedTimerStart;
                }
            }
        }
    }

    /**
     * Sends the request line with host:port, then an optional header line carrying
     * proxySettings.authorization as given, the extra header line, extraBytes and finally the
     * blank line. Because extraBytes go before the closing CRLF, they must be complete header
     * lines. processHttpProxyResponse reads the reply.
     */
    public final void sendHttpConnect() {
        String line = ConfigLoader.finish(new StringBuilder().append(StringDecoder.decode(2897, 8, 120)).append(remoteHost).append(":").append(remotePort)
                .append(" "), httpVersion, "\r\n");
        String authorization = proxySettings.authorization;
        send(ConfigLoader.builder(authorization.length() > 0 ? ConfigLoader.builder(line).append(StringDecoder.decode(2905, 27, 55)).append(authorization).append("\r\n").toString()
                : line).append(getExtraHeaderLine()).toString().getBytes());
        byte[] extra = this.extraBytes;
        if (extra.length > 0) send(extra);
        send(Environment2.CRLF_BYTES);
    }

    /**
     * After each wait, a connected session is closed when lastActivity plus idleTimeout × timeUnit
     * ms is not in the future; idleTimeout 30 with timeUnit 1000 allows 30 s of inactivity. On
     * eventThread, parked operations and the afterWait hook run even when the wait throws.
     */
    @Override
    public void waitFor(int timeoutMs) {
        try {
            super.waitFor(timeoutMs);
            if (idleTimeout > 0 && lastActivity > 0L && isConnected() && lastActivity + idleTimeout * timeUnit - System.currentTimeMillis() <= 0L) {
                changeState(false, false);
            }
        } finally {
            if (Thread.currentThread() == eventThread) {
                eventQueue.run();
                afterWait();
            }
        }
    }

    /**
     * Null data or zero length does nothing; otherwise state must be 2, or 1117 is thrown. A timer
     * starts only when timeout is set and none is running. It is stopped again afterwards, popping
     * the event thread when one was pushed.
     */
    public void sendBytes(byte[] data, int offset, int length) {
        if (data != null && length != 0) {
            synchronized (lock) {
                if (state != 2) {
                    String errMsg = StringDecoder.decode(2809, 38, 120);
                    throw new CryptoException(1117, errMsg);
                }
                boolean timerStarted = (timeout > 0 && timerStart == 0L);
                if (timerStarted) startTimer();
                try {
                    connection.receiveRange(data, offset, length);
                } finally {
                    if (timerStarted) {
                        timerStart = 0L;
                        if (threadPushed) popEventThread();
                    }
                }
            }
        }
    }

    /**
     * First request of a type 8 handshake, with no credentials and a second header naming
     * host:port. Its header block is closed inside the string, so extraBytes follow the blank
     * line. proxyStep 1 waits for the first status.
     */
    public final void sendDigestConnect() {
        send((StringDecoder.decode(3038, 8, 79) + remoteHost + ":" + remotePort + " " + httpVersion + "\r\n" + StringDecoder.decode(3046, 6, 79) + remoteHost + ":" + remotePort + "\r\n"
                + StringDecoder.decode(3052, 17, 24) + "\r\n" + StringDecoder.decode(3069, 28, 42) + "\r\n" + StringDecoder.decode(3097, 16, 92) + "\r\n" + getExtraHeaderLine()
                + "\r\n").getBytes());
        byte[] extra = this.extraBytes;
        if (extra.length > 0) send(extra);
        proxyStep = 1;
    }

    /**
     * Splits the range into pieces of at most blockSize, so length 10 with blockSize 4 sends 4, 4
     * and 2. State is checked before each piece, so a disconnect in the middle throws 1117. With a
     * built-in TLS handler on the transport each piece becomes a record of frameType; otherwise
     * the transport writes it directly. blockSize must be positive for the loop to advance.
     */
    public void sendFrames(byte[] data, int offset, int length, int frameType, int blockSize) {
        synchronized (lock) {
            int segLen;
            for (; length > 0; length -= segLen) {
                if (state != 2) {
                    String errMsg = StringDecoder.decode(2847, 38, 111);
                    throw new CryptoException(1117, errMsg);
                }
                segLen = (length > blockSize) ? blockSize : length;
                SocketConnection conn = this.connection;
                TlsProtocolHandler handler = conn.session3;
                if (handler != null) {
                    handler.sendRecord(data, offset, segLen, frameType);
                } else {
                    conn.writeLoop(data, offset, segLen, frameType);
                }
                offset += segLen;
            }
        }
    }

    public boolean isStrictChain() {
        return sslConnection != null ? sslConnection.strictChain : false;
    }

    /**
     * Certificate checks outside the connecting and connected states leave accept untouched.
     */
    public void verifyCertificate(byte[] encoded, String subject, String issuer, String info, boolean[] accept) {
        synchronized (lock) {
            if (state == 1 || state == 2) {
                handle(encoded, subject, issuer, info, accept);
            }
        }
    }

    /**
     * Header line built from proxySettings.extraText and CRLF; empty or unset text adds nothing.
     */
    public final String getExtraHeaderLine() {
        String value = proxySettings.extraText;
        if (!ByteUtil.isEmpty(value)) return StringDecoder.decode(2885, 12, 9) + value + "\r\n";
        return "";
    }

    // Collects length-prefixed records per remote endpoint and hands each complete one to the owner.
    public void dispatchData(byte[] data, boolean complete) {
        // One buffer per "host:port" key in session.attributes keeps partial records across calls.
        // Each record is a 4-byte big-endian length followed by that many bytes. For example, 00
        // 00 00 03 'A' 'B' 'C' 'D' delivers "ABC" to session.settings.onReceive and keeps 'D' for
        // later. A negative length drops everything buffered.
        ResultCallback sink = eventSink;
        if (sink != null) {
            ProtocolSession session = (ProtocolSession) sink;
            ProxyConnection owner = session.channel;
            String host = owner.remoteHost;
            int port = owner.remotePort;
            String key = host + ":" + port;
            ByteBuilder buffer;
            if (!session.attributes.containsKey(key)) {
                buffer = new ByteBuilder();
                session.attributes.put(key, buffer);
            } else {
                buffer = (ByteBuilder) session.attributes.get(key);
            }
            buffer.append(data);
            while (buffer.position >= 4) {
                byte[] all = buffer.toByteArray();
                int size = ByteUtil.readIntBE(all, 0, 4);
                if (size < 0) {
                    buffer.clear();
                    return;
                }
                if (buffer.position - 4 < size) {
                    return;
                }
                byte[] record = new byte[size];
                System.arraycopy(all, 4, record, 0, size);
                session.settings.onReceive(record, host, port);
                buffer.removeRange(0, size + 4);
            }
        }
    }

    /**
     * Polls in 20 ms steps for at most timeout × timeUnit ms, returning early once disconnected
     * with the proxy not locked. timeout 5 with timeUnit 1000 allows 250 polls, and timeout 0
     * returns at once. Parked operations run when this is called on eventThread.
     */
    public void waitWhileConnected() {
        int remaining = timeout * timeUnit;
        while (remaining > 0) {
            if (!isConnected()) {
                ProxyConfig settings = this.proxySettings;
                if (settings == null || !settings.locked) {
                    return;
                }
            }
            synchronized (lock) {
                AddressUtils.waitMillis(lock, 20);
            }
            remaining -= 20;
            if (Thread.currentThread() == eventThread) eventQueue.run();
        }
    }

    /**
     * keepAlive is set again with its current value so that the transport applies the new
     * interval.
     */
    public void setKeepAliveInterval(int interval) {
        synchronized (lock) {
            SocketConnection conn = this.connection;
            conn.keepAliveInterval = interval;
            conn.setKeepAlive(conn.keepAlive);
        }
    }

    /**
     * SOCKS4 carries only IPv4, so a host name is resolved locally and remoteHost is replaced by
     * the address text; a failed resolution throws 118. Layout: 4, command 1, port high and low,
     * four address bytes, the user name, then 0. With an empty user the request is 9 bytes, and
     * onTransportConnected set the transport to read the 8-byte reply.
     */
    public final void sendSocks4Request() {
        byte[] addr = encodeAddress(remoteHost);
        if (addr[0] != 1) {
            try { addr = encodeAddress(remoteHost = AddressUtils.resolveInetAddress(remoteHost, isIPv6()).getHostAddress()); }
            catch (Exception e) { throw new CryptoException(118, StringDecoder.decode(3767, 56, 55)); }
        }
        byte[] user = ByteUtil.toBytes(proxySettings.user);
        int msgLen = user.length + 9;
        byte[] msg = new byte[msgLen];
        msg[0] = 4; msg[1] = 1;
        int port = this.remotePort;
        msg[2] = (byte) (port >> 8); msg[3] = (byte) (port & 0xFF);
        System.arraycopy(addr, 1, msg, 4, 4);
        System.arraycopy(user, 0, msg, 8, user.length);
        msg[msgLen - 1] = 0;
        send(msg);
    }

    @Override
    public void applyInterval(int value) {
        super.applyInterval(value);
    }

    public void setProxyExceptions(String exceptions) {
        this.proxyExceptions = exceptions;
    }

    /**
     * Platform path, only while TLS is active: the transport goes back to the wrapper's plain
     * socket, and the TLS socket is closed while the plain one is kept. The plain socket then gets
     * a 100 ms read timeout. Built-in path: the handler is removed and the same socket is set
     * again. Reading is switched on around the swap and off after it, and connectPhase 0 makes
     * isSslActive false.
     */
    public void stopSsl() {
        if (!useBuiltinTls()) {
            if (!isSslActive()) return;
            SocketConnection conn = this.connection;
            Socket socket = conn.socket;
            conn.setReading(true);
            this.connection.setSocket(sslConnection.plainSocket);
            if (sslConnection.isSslSocket(socket)) {
                try {
                    closeSocketPair(true, socket, sslConnection.plainSocket);
                    this.connection.setSocket(sslConnection.plainSocket);
                } catch (IOException ignored) {}
            }
            this.connection.setReading(false);
            try {
                Socket plain = sslConnection.plainSocket;
                if (plain != null) plain.setSoTimeout(100);
            } catch (Exception ignored) {}
        } else {
            this.connection.setReading(true);
            this.connection.setSession(null);
            SocketConnection conn = this.connection;
            conn.setSocket(conn.socket);
            this.connection.setReading(false);
        }
        connectPhase = 0;
    }

    public void setKeepAlive(boolean enabled) {
        synchronized (lock) {
            connection.setKeepAlive(enabled);
        }
    }

    public void setSendBufferSize(int size) {
        synchronized (lock) {
            connection.setSendBufferSize(size);
        }
    }

    /**
     * Log events go to the session's transport LogSink; without a session or a sink they are
     * dropped.
     */
    @Override
    public void logEvent(int level, String message) {
        ResultCallback sink = eventSink;
        if (sink != null) {
            LogSink logger = ((ProtocolSession) sink).transport;
            if (logger != null) logger.onMessage(level, message);
        }
    }

    public final void sendSocks4aRequest() {
        byte[] user = ByteUtil.toBytes(proxySettings.user);
        byte[] hostBytes = remoteHost.getBytes();
        int hostLen = hostBytes.length;
        int msgLen = user.length + 8 + 1 + hostLen + 1;
        byte[] req = new byte[msgLen];
        req[0] = 4; req[1] = 1;
        int port = this.remotePort;
        req[2] = (byte) (port >> 8); req[3] = (byte) (port & 0xFF);
        req[6] = 0; req[5] = 0; req[4] = 0; req[7] = 1;
        System.arraycopy(user, 0, req, 8, user.length);
        req[user.length + 8] = 0;
        System.arraycopy(hostBytes, 0, req, user.length + 9, hostLen);
        req[msgLen - 1] = 0;
        send(req);
    }

    /**
     * usePlatformProvider is static, so the choice applies to every connection. Both the internal
     * and the built-in names select built-in TLS. Any other name selects the platform provider and
     * is stored through applySslProvider.
     */
    public void setSslProvider(String provider) {
        synchronized (lock) {
            if (provider.equalsIgnoreCase(CipherConstants.PROVIDER_INTERNAL)) {
                SocketConnection.usePlatformProvider = false;
                return;
            }
            if (provider.equalsIgnoreCase(CipherConstants.PROVIDER_BUILTIN)) {
                setUseBuiltinTls(true);
                return;
            }
            SocketConnection.usePlatformProvider = true;
            applySslProvider(provider);
        }
    }

    /**
     * Any failure to read the remote address gives an empty string.
     */
    public String getConnectionInfo() {
        try {
            SocketConnection conn = this.connection;
            if (conn != null) return conn.getRemoteAddress();
        } catch (Exception e) {}
        return "";
    }

    public void setReuseAddress(boolean enabled) {
        synchronized (lock) {
            connection.reuseBound = enabled;
        }
    }

    public void onSocketConnected() {}

    /**
     * Runs only when ProxyConfig2 reports the system proxy as on. The property is split at ';'
     * into key=host:port tokens. Tokens with the first StringDecoder prefix set the SOCKS pair and
     * the second set the HTTP pair; a token ending "=h:8080" gives host "h" and port 8080. An HTTP
     * pair wins as type 1, a SOCKS pair alone gives type 3, and otherwise the settings stay as
     * they were.
     */
    public final void loadSystemProxy() {
        if (!ProxyConfig2.readBooleanProperty(useSystemProxy)) return;
        StringTokenizer st = new StringTokenizer(ProxyConfig2.readStringProperty(useSystemProxy), ";");
        String httpHost = "", socksHost = "";
        int httpPort = -1, socksPort = -1;
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            int equalsPos = token.indexOf("=");
            int colonPos = token.indexOf(":");
            if (equalsPos > -1 && colonPos > -1 && token.startsWith(StringDecoder.decode(2751, 6, 12))) {
                socksHost = ByteUtil.substringRange(token, equalsPos + 1, colonPos).trim();
                socksPort = Integer.parseInt(token.substring(colonPos + 1).trim());
            } else if (equalsPos > -1 && colonPos > -1 && token.startsWith(StringDecoder.decode(2757, 6, 20))) {
                httpHost = ByteUtil.substringRange(token, equalsPos + 1, colonPos).trim();
                httpPort = Integer.parseInt(token.substring(colonPos + 1).trim());
            }
        }
        if (httpHost.length() > 0 && httpPort > -1) {
            proxySettings.setHost(httpHost); proxySettings.setPort(httpPort);
            proxySettings.setProxyType(1);
        } else if (socksHost.length() > 0 && socksPort > -1) {
            proxySettings.setHost(socksHost); proxySettings.setPort(socksPort);
            proxySettings.setProxyType(3);
        }
    }

    /**
     * Connect result event; code 0 with "OK" means success.
     */
    public void fireConnected(int code, String description) {
        ResultCallback sink = eventSink;
        if (sink != null) ((ProtocolSession) sink).onStatus(code, description);
    }

    /**
     * First request for proxy types 4 and 5. It carries an initial authorization built with an
     * empty challenge, and the authenticator's trace is reported. extraBytes follow the blank
     * line, and proxyStep 1 waits for the status read by processProxyResponse.
     */
    public final void sendAuthConnect() {
        String authType = getAuthScheme();
        ProxyConfig settings = this.proxySettings;
        String authHeader = buildAuthHeader(authType, settings.user, settings.password, remoteHost, "");
        onAuthTrace(2, getAuthTrace(), StringDecoder.decode(2977, 4, 26));
        send((StringDecoder.decode(2981, 8, 6) + remoteHost + ":" + remotePort + " " + httpVersion + "\r\n" + StringDecoder.decode(2989, 21, 15) + getAuthScheme() + " " + authHeader + "\r\n"
                + StringDecoder.decode(3010, 28, 46) + "\r\n" + getExtraHeaderLine() + "\r\n").getBytes());
        byte[] extra = this.extraBytes;
        if (extra.length > 0) send(extra);
        proxyStep = 1;
    }

    /**
     * Type 4 selects the first scheme token and any other type the second. The same token prefixes
     * the header value and is cut off the challenge header.
     */
    public final String getAuthScheme() {
        int mode = proxySettings.proxyType;
        return (mode == 4) ? StringDecoder.decode(2964, 4, 58) : StringDecoder.decode(2968, 9, 105);
    }

    /**
     * Starting a timer also clears connectPhase.
     */
    @Override
    public void startTimer() {
        super.startTimer();
        connectPhase = 0;
    }

    /**
     * Returns false after dispose. Otherwise, if no wrapper exists yet, one is created as a
     * DelegatingListener sharing lock; any Throwable from construction ends in error 13001.
     */
    public boolean ensureSslConnection() {
        if (this.disposed) {
            return false;
        }
        if (sslConnection == null) {
            Object sync = this.lock;
            DelegatingListener created = null;
            try {
                created = new DelegatingListener(this, sync, this);
            } catch (Throwable e) {}
            sslConnection = created;
            if (created == null) {
                throw new CryptoException(13001, StringDecoder.decode(1903, 34, 125));
            }
        }
        return true;
    }

    public boolean isConnected() {
        return state == 2;
    }

    // Error, traffic log and end-of-stream settings used by the socket transport.
    public String logFile = "";
    /**
     * Opened in append mode by onTransportConnected when logFile is non-empty; traceData copies
     * traffic into it.
     */
    public OutputStream logStream = null;
    /**
     * Cleared at each successful transport connect and appended to by traceData.
     */
    public ByteBuilder logBuffer = null;
    public boolean eventOption = false;
    public boolean suppressErrors = false;
    public boolean suppressResetErrors = false;
    public boolean reuseBuffers = false;
    public boolean connectedFlag = false;
    public Object onConnectDone = null;

    // Keeps the first error until it is cleared with null.
    public void setError(Exception e) {
        // Other exception types are wrapped, so lastError always carries an errorCode.
        if (e == null) {
            lastError = null;
        } else if (lastError == null) {
            lastError = e instanceof CryptoException ? (CryptoException) e : new CryptoException(e);
        }
    }

    /**
     * Clears the transport's sent-byte count and rate window at each connect and on error.
     */
    public void resetCounters() {
        connection.bytesSent = 0L;
        connection.rateWindowStart = 0L;
    }

    public void afterWait() {
    }

    // Copies the bytes sent (direction 0) or received (1) to the traffic log.
    public void traceData(int direction, byte[] data, int offset, int length) {
        // A failed log write is stored as the error, after which onDataIn drops all further data.
        try {
            if (logStream != null) logStream.write(data, offset, length);
        } catch (IOException e) {
            setError(e);
        }
        if (logBuffer != null) logBuffer.appendRange(data, offset, offset + length);
    }

    public boolean keepOpenOnEof() {
        return false;
    }

    /**
     * A remote close starts a disconnect without waiting.
     */
    public void onRemoteClosed() {
        changeState(false, false);
    }

    /**
     * Reads the static flag, so the answer is the same for all instances.
     */
    public boolean useBuiltinTls() {
        return !SocketConnection.usePlatformProvider;
    }

    public void setUseBuiltinTls(boolean builtin) {
        SocketConnection.usePlatformProvider = !builtin;
    }

    /**
     * While connected, a port reported by a SOCKS5 bind reply takes precedence over the
     * transport's local port.
     */
    public int getLocalPort() {
        synchronized (lock) {
            int port;
            if (state == 2) {
                port = this.localPort;
                if (port != 0) {
                    return port;
                }
            }
            port = connection.getLocalPort();
            return port;
        }
    }

    public void setLingerTime(int time) {
        synchronized (lock) {
            connection.lingerTime = time;
        }
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * Same precedence as getLocalPort: while connected, an address from a SOCKS5 bind reply wins.
     */
    public String getLocalHost() {
        synchronized (lock) {
            return state == 2 && localHost.length() > 0 ? localHost : connection.getLocalAddress();
        }
    }

    /**
     * Only while idle or disconnecting; the transport gets an empty string for null.
     */
    public void setLocalHost(String host) {
        synchronized (lock) {
            if (state != 0 && state != 3) {
                String errMsg = StringDecoder.decode(2297, 70, 50);
                throw new CryptoException(107, errMsg);
            }
            this.localHost = host;
            connection.setLocalHost(ByteUtil.nullToEmptyString(host));
        }
    }

    public int getLingerTime() {
        return connection.lingerTime;
    }

    /**
     * Off eventThread, the check is parked as opCode 3. trustAllCertificates accepts at once.
     * Otherwise trustedCert's thumbprint is compared only while accept[0] is false: the wildcard
     * value accepts any certificate, and any other value must match exactly. secondaryTrustedCert
     * gets the same test only if the certificate is still rejected. The received certificate
     * becomes lastCert either way, and chainedListener sees the result last and may change it.
     */
    @Override
    public void handle(byte[] encoded, String subject, String issuer, String info, boolean[] accept) {
        if (eventThread != null && Thread.currentThread() != eventThread) {
            PendingOperation op = eventQueue;
            op.opCode = 3;
            op.buffer = encoded;
            op.keyAlias = subject;
            op.keyPassword = issuer;
            op.message = info;
            op.flags = accept;
            waitForDispatch();
            return;
        }
        Credential trusted = trustedCert;
        Credential received = new Credential(encoded);
        if (trustAllCertificates) {
            accept[0] = true;
        } else if (trusted != null) {
            byte[] thumbprint = trusted.getThumbprint();
            if (!accept[0] && thumbprint.length > 0) {
                if (ByteUtil.bytesEqual(thumbprint, CipherConstants.WILDCARD)) {
                    accept[0] = true;
                } else {
                    accept[0] = ByteUtil.bytesEqual(thumbprint, received.getThumbprint());
                }
            }
        }
        if (!accept[0]) {
            Credential secondary = this.secondaryTrustedCert;
            if (secondary != null) {
                byte[] thumbprint = secondary.getThumbprint();
                if (thumbprint.length > 0) {
                    if (ByteUtil.bytesEqual(thumbprint, CipherConstants.WILDCARD)) {
                        accept[0] = true;
                    } else {
                        accept[0] = ByteUtil.bytesEqual(thumbprint, received.getThumbprint());
                    }
                }
            }
        }
        lastCert = received;
        ResultCallback listener = this.chainedListener;
        if (listener != null) listener.handle(encoded, subject, issuer, info, accept);
    }

    public void setReceiveBufferSize(int bufSize) {
        synchronized (lock) {
            connection.setReceiveBufferSize(bufSize);
        }
    }

    public void setNoDelay(boolean enabled) {
        synchronized (lock) {
            connection.setNoDelay(enabled);
        }
    }

    public boolean isNoDelay() {
        return connection.noDelay;
    }

    /**
     * Public connect and disconnect entry. The call waits when timeout is positive, or when
     * connecting with a positive connectTimeout. Connecting while already connecting gives 1105,
     * and while connected gives 104. A timer starts only when one is needed and none is running,
     * and afterwards it is cleared and a pushed event thread is popped.
     */
    public void setConnected(boolean connect) {
        synchronized (lock) {
            boolean timed = (this.timeout > 0 || (connect && connectTimeout > 0));
            boolean timerStarted = (timed && timerStart == 0L);
            if (connect) {
                if (state == 1) {
                    String errMsg = StringDecoder.decode(2579, 81, 58);
                    throw new CryptoException(1105, errMsg);
                } else if (state == 2) {
                    String errMsg = StringDecoder.decode(2660, 80, 13);
                    throw new CryptoException(104, errMsg);
                } else if (timerStarted) {
                    startTimer();
                } else {
                    connectPhase = 0;
                }
            }
            try {
                changeState(connect, timed);
            } finally {
                if (timerStarted) {
                    timerStart = 0L;
                    if (threadPushed) popEventThread();
                }
            }
        }
    }

    /**
     * The platform path keeps the mask in the wrapper's bufferSize field, where setSslProtocols
     * stores it. Without a wrapper, the constructor default is returned.
     */
    public int getSslProtocols() {
        if (!useBuiltinTls()) {
            return (sslConnection != null) ? sslConnection.bufferSize : 4032;
        }
        return sslProtocols;
    }

    /**
     * A copy is kept. It reaches the transport now when connected, or at the end of the next
     * completeConnect.
     */
    public void setLineTerminator(byte[] data) {
        synchronized (lock) {
            byte[] terminator = lineTerminator = ByteUtil.copyBytes(data);
            if (state == 2) connection.setDelimiter(terminator);
        }
    }

    /**
     * The platform path lists the wrapper's enabled suites joined by "; ", or "*" when there is no
     * wrapper; the built-in path returns the stored list.
     */
    public String getCipherList() {
        if (!useBuiltinTls()) {
            if (sslConnection == null) return "*";
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < sslConnection.enabledCipherSuites.length; i++) {
                buf.append(sslConnection.enabledCipherSuites[i]);
                if (i < sslConnection.enabledCipherSuites.length - 1) buf.append("; ");
            }
            return buf.toString();
        }
        return cipherList;
    }

    /**
     * Off eventThread, the message is parked as opCode 2; otherwise it goes to chainedListener.
     */
    @Override
    public void logMessage(String text) {
        if (eventThread != null && Thread.currentThread() != eventThread) {
            PendingOperation op = eventQueue;
            op.opCode = 2;
            op.message = text;
            waitForDispatch();
            return;
        }
        ResultCallback listener = this.chainedListener;
        if (listener != null) listener.logMessage(text);
    }

    public boolean isIPv6() {
        return connection.preferIPv4;
    }

    /**
     * Completion of the built-in TLS handshake; off eventThread it is parked as opCode 8. Success
     * reports status, keeps the handler's session in tlsSession for later reuse and stops reading.
     * Failure stores the error, reports it and disconnects. The connect finishes when connected or
     * failed, and connectPhase 3 releases startSsl's wait.
     */
    public void onTlsHandshakeDone(CryptoException err) {
        if (eventThread != null && Thread.currentThread() != eventThread) {
            PendingOperation op = eventQueue;
            op.opCode = 8;
            op.request = err;
            op.tag = null;
            op.payload = null;
            waitForDispatch();
            return;
        }
        if (err == null) {
            String topic = StringDecoder.decode(4418, 23, 112);
            reportStatus(topic, lastError);
            TlsProtocolHandler handler = connection.session3;
            if (handler != null) {
                TlsSession session = handler.session;
                if (session != null) session.equals(tlsSession);
                tlsSession = session;
            }
            connection.setReading(false);
        } else {
            setError(err);
            String topic = StringDecoder.decode(4441, 22, 36);
            reportStatus(topic, lastError);
            try { changeState(false, false); } catch (CryptoException ignored) {}
        }
        if (state == 2 || err != null) finishConnect(err);
        connectPhase = 3;
    }

    /**
     * Also becomes the transport's read chunk size, now and after each connect.
     */
    public void setMaxLineLength(int bufSize) {
        synchronized (lock) {
            this.bufferSize = bufSize;
            connection.setReadChunkSize(bufSize);
        }
    }

    /**
     * Takes effect now only while connected; otherwise completeConnect applies it.
     */
    public void setAutoResume(boolean resume) {
        synchronized (lock) {
            autoResume = resume;
            if (state == 2) connection.setAutoRead(resume);
        }
    }

    /**
     * The platform path parses the list into the wrapper, creating it if needed. The built-in path
     * stores it for validation in startSsl.
     */
    public void setCipherList(String cipherSuite) {
        if (!useBuiltinTls()) {
            if (ensureSslConnection()) sslConnection.parseCipherList(cipherSuite);
        } else {
            cipherList = cipherSuite;
        }
    }

    // SOCKS5 handshake: method selection, user/password authentication, request reply and bound address.
    public final void processSocks5Response(byte[] response) {
        // Steps: 1 is the method reply, 2 the password reply, 3 the first 5 bytes of the request
        // reply, and 4 the rest of the address and the port. A reply that passes step 1 with
        // method 0, or step 2 with status 0, falls to the end, which sends the request and sets
        // proxyStep 3.
        int step = proxyStep;
        int idx = 0;
        if (step != 1) {
            if (step != 2) {
                if (step != 3) {
                    if (step != 4) {
                        return;
                    }
                    // Step 4. A null pendingAddress means the address is not wanted. Otherwise the
                    // prefix from step 3 gives the type. A trailing '.' means IPv4 and takes 3
                    // more bytes. An empty prefix means a name made of all bytes but the last 2.
                    // Anything else means IPv6 and takes 15 more hex bytes joined by ':'. The next
                    // two bytes are the port, high byte first.
                    String address = this.pendingAddress;
                    if (address == null) {
                        completeConnect();
                        return;
                    }
                    int high;
                    byte low;
                    try {
                        if (address.endsWith(".")) {
                            this.pendingAddress = this.pendingAddress + (response[0] & 0xff) + "." + (response[1] & 0xff) + "." + (response[2] & 0xff);
                            idx = 3;
                        } else if (this.pendingAddress.length() == 0) {
                            idx = response.length - 2;
                            this.pendingAddress = ByteUtil.bytesToRawStringRange(response, 0, idx);
                        } else {
                            for (; idx < 15; idx++) {
                                this.pendingAddress = this.pendingAddress + ByteUtil.toHexByte(response[idx]);
                                if (idx < 14) {
                                    this.pendingAddress = this.pendingAddress + ":";
                                }
                            }
                        }
                        high = (response[idx] & 0xff) << 8;
                        low = response[idx + 1];
                    } catch (Exception e) {
                        throw new CryptoException(118, StringDecoder.decode(3868, 16, 124) + ByteUtil.bytesToString(statusLine) + ".");
                    }
                    int port = low & 0xff | high;
                    if (localHost.length() == 0) {
                        localHost = this.pendingAddress;
                        localPort = port;
                        proxyStep = 3;
                    } else {
                        remoteHost = this.pendingAddress;
                        remotePort = port;
                        completeConnect();
                    }
                    this.pendingAddress = null;
                    return;
                }
                // Step 3: reply byte 0 is success, and the address type sets how many bytes to
                // read next. IPv4 takes 3 address bytes + 2 port bytes = 5, with the first octet
                // as prefix. A name takes its length byte + 2. IPv6 takes 15 + 2 = 17, with the
                // first byte in hex as prefix. Any other type throws 118, and only bind mode keeps
                // the prefix.
                if (response[1] == 0) {
                    byte addressType = response[3];
                    byte first = response[4];
                    String prefix;
                    byte remaining;
                    if (addressType != 1) {
                        if (addressType != 3) {
                            if (addressType != 4) {
                                throw new CryptoException(118, StringDecoder.decode(3852, 16, 72) + ByteUtil.bytesToString(statusLine) + ".");
                            }
                            prefix = ByteUtil.toHexByte(first) + ":";
                            remaining = 17;
                        } else {
                            remaining = (byte) (first + 2);
                            prefix = "";
                        }
                    } else {
                        prefix = ConfigLoader.finishWithInt(new StringBuilder(), first & 0xff, ".");
                        remaining = 5;
                    }
                    if (bindMode) {
                        this.pendingAddress = prefix;
                    }
                    proxyStep = 4;
                    connection.setReadChunkSize(remaining);
                    return;
                }
                // Non-zero reply bytes take their text from socks5Errors; codes outside the table
                // get a generic suffix.
                String errInfo;
                try {
                    errInfo = (int) response[1] + ": " + socks5Errors[response[1]];
                } catch (ArrayIndexOutOfBoundsException e) {
                    errInfo = (int) response[1] + StringDecoder.decode(4041, 12, 58);
                }
                throw new CryptoException(118, StringDecoder.decode(4053, 15, 55) + errInfo + ".");
            }
            // Step 2: a non-zero status means the user name and password were refused, and the
            // error names the user.
            if (response[1] != 0) {
                throw new CryptoException(118, StringDecoder.decode(4006, 21, 42) + proxySettings.user + StringDecoder.decode(4027, 14, 62));
            }
        } else {
            // Step 1: method 2 asks for a user name and password, sent as version 1, name length,
            // name, password length and password, each length in a single byte.
            if (response[1] == 2) {
                proxyStep = 2;
                byte[] nameBytes = ByteUtil.toBytes(proxySettings.user);
                byte[] passBytes = proxySettings.password.getBytes();
                byte[] frame = new byte[nameBytes.length + 3 + passBytes.length];
                frame[0] = 1;
                frame[1] = (byte) nameBytes.length;
                System.arraycopy(nameBytes, 0, frame, 2, nameBytes.length);
                frame[nameBytes.length + 2] = (byte) passBytes.length;
                System.arraycopy(passBytes, 0, frame, nameBytes.length + 3, passBytes.length);
                send(frame);
                return;
            }
            // 0xFF, read as -1, means no offered method was accepted; any other method also
            // throws.
            if (response[1] != 0) {
                if (response[1] == -1) {
                    proxyStep = 0;
                    throw new CryptoException(118, StringDecoder.decode(3884, 61, 12));
                }
                throw new CryptoException(118, StringDecoder.decode(3945, 61, 86));
            }
        }
        // Method 0 or accepted credentials: the connect or bind request goes out next.
        proxyStep = 3;
        sendSocks5Request();
    }

    /**
     * Enabling line mode with pauseOnLineMode set also turns autoResume off; the transport changes
     * only while connected.
     */
    public void setLineMode(boolean enabled) {
        synchronized (lock) {
            this.lineMode = enabled;
            if (enabled && pauseOnLineMode) setAutoResume(false);
            if (state == 2) connection.setLineMode(enabled);
        }
    }

    /**
     * Proxy type 1, where the transport reads LF-ended lines. The first complete line, without its
     * CR, becomes statusLine; pieces before it gather in headerBuffer. Later lines are ignored
     * until a blank one. Then byte 9 of the status line, the first code digit in "HTTP/1.1 200
     * OK", must be '2' to complete the connect; otherwise, or if the line is too short, 118 is
     * thrown. Every piece also goes to onRawData, minus a removed CR.
     */
    public final void processHttpProxyResponse(byte[] response, boolean complete) {
        int outLen = response.length;
        byte[] status = statusLine;
        if (status == null) {
            if (complete) {
                this.headerBuffer.appendRange(response, 0, response.length);
                ByteBuilder headers = this.headerBuffer;
                int pos = headers.position;
                if (headers.byteAt(pos - 1) == 13) { pos--; outLen--; }
                statusLine = this.headerBuffer.copyRange(0, pos);
            } else {
                ByteBuilder headers = this.headerBuffer;
                if (headers.position == 0) {
                    headers.set(response);
                } else {
                    headers.append(response);
                }
            }
        } else if (complete && (response.length == 0 || response[0] == 13)) {
            try {
                if (status[9] == 50) completeConnect();
                else throw new CryptoException(118, StringDecoder.decode(2932, 16, 80) + ByteUtil.decodeAllWithCharsetName(statusLine, httpCharset) + ".");
            } catch (IndexOutOfBoundsException e) {
                throw new CryptoException(118, StringDecoder.decode(2948, 16, 117) + ByteUtil.decodeAllWithCharsetName(statusLine, httpCharset) + ".");
            }
        }
        if (outLen == response.length) onRawData(response);
        else onRawData(ByteUtil.copyRange(response, 0, outLen));
    }

    public boolean usesProxy() {
        return isProxyActive();
    }

    public boolean isSessionOption() {
        return sessionOption;
    }

    public int getSslFlags() {
        return (sslConnection != null) ? sslConnection.sslFlags : 0;
    }

    public void setRemotePort(int port) {
        synchronized (lock) {
            if (state != 0 && state != 3) {
                String errMsg = StringDecoder.decode(2508, 71, 106);
                throw new CryptoException(100, errMsg);
            }
            this.remotePort = port;
        }
    }

    public void setLocalPort(int port) {
        synchronized (lock) {
            if (state != 0 && state != 3) {
                String errMsg = StringDecoder.decode(2367, 70, 31);
                throw new CryptoException(106, errMsg);
            }
            connection.setLocalPort(port);
        }
    }

    /**
     * Stores the name, with null stored as "". For a non-empty name the wrapper is created if
     * needed, and a changed name resets keys, trust and context so that the next handshake uses
     * the new provider.
     */
    public void applySslProvider(String provider) {
        synchronized (lock) {
            sslProviderName = (provider != null) ? provider : "";
            if (provider != null && provider.length() > 0 && ensureSslConnection()) {
                String oldProvider = sslConnection.providerName;
                sslConnection.providerName = ByteUtil.nullToEmptyString(provider);
                if (!sslConnection.providerName.equals(oldProvider)) {
                    sslConnection.resetKeys();
                    sslConnection.resetTrust();
                    sslConnection.resetContext();
                }
            }
        }
    }

    public void setRemoteHost(String host) {
        synchronized (lock) {
            if (state != 0 && state != 3) {
                String errMsg = StringDecoder.decode(2437, 71, 39);
                throw new CryptoException(101, errMsg);
            }
            remoteHost = ByteUtil.nullToEmptyString(host);
        }
    }

    public void setSecureFlag(boolean enable) {
        secureFlag = enable;
    }

    public void fireDisconnected(int code, String description) {
        ResultCallback sink = eventSink;
        if (sink != null) ((ProtocolSession) sink).onError(code, description);
    }

    public void setDispatchFlag(boolean enable) {
        dispatchFlag = enable;
    }

    public String getSslProvider() {
        if (useBuiltinTls()) {
            return CipherConstants.PROVIDER_INTERNAL;
        }
        return (sslConnection != null) ? sslConnection.providerName : sslProviderName;
    }

    public void setSessionOption(boolean enable) {
        sessionOption = enable;
    }

    /**
     * Off eventThread, it is parked as opCode 4. Success sets state 2 and locks the proxy; failure
     * sets state 0 and unlocks it. The result is then reported, and a proxied success also fires
     * onStart on the session.
     */
    public void finishConnect(CryptoException err) {
        if (eventThread != null && Thread.currentThread() != eventThread) {
            PendingOperation op = eventQueue;
            op.opCode = 4;
            op.request = err;
            waitForDispatch();
            return;
        }
        int storedState = (err == null) ? 2 : 0;
        state = storedState;
        ProxyConfig settings = this.proxySettings;
        if (settings != null) settings.locked = (storedState == 2);
        if (err != null) fireConnected(err.errorCode, err.getMessage());
        else {
            fireConnected(0, "OK");
            if (isProxyActive()) {
                ResultCallback sink = eventSink;
                if (sink != null) ((ProtocolSession) sink).onStart();
            }
        }
    }

    /**
     * All outgoing bytes, proxy requests included, go through the transport's receive method.
     */
    public void send(byte[] data) {
        connection.receive(data);
    }

    /**
     * The platform path snapshots the wrapper's session state and SSLSession before the result is
     * handled, so that a later startSsl can offer them when reuseSession is set.
     */
    public void onSslResult(CryptoException err, Object tag, Object payload) {
        if (!useBuiltinTls()) {
            SslConnection ssl = sslConnection;
            if (ssl != null) {
                sslSessionState = ssl.getSessionState();
                SSLSocket sslSocket = sslConnection.sslSocket;
                sslSession = (sslSocket == null) ? null : sslSocket.getSession();
            }
        }
        synchronized (lock) {
            handleSslResult(err, tag, payload);
        }
    }

    public int getKeepAliveInterval() {
        return connection.keepAliveInterval;
    }

    /**
     * Only while idle or disconnecting. The range is copied and null clears it; the bytes go out
     * with the next proxy request.
     */
    public void setExtraBytes(byte[] data, int offset, int length) {
        synchronized (lock) {
            if (state != 0 && state != 3) {
                String errMsg = StringDecoder.decode(2252, 45, 40);
                throw new CryptoException(211, errMsg);
            }
            if (data == null) {
                extraBytes = Environment2.EMPTY_BYTES;
            } else {
                extraBytes = new byte[length];
                System.arraycopy(data, offset, extraBytes, 0, length);
            }
        }
    }

    /**
     * Restores the previous event thread from threadStack. When none is left, parked operations
     * run on the current thread, since no event thread will pick them up.
     */
    public void popEventThread() {
        if (threadStack.size() > 0) {
            Vector stack = threadStack;
            eventThread = (Thread) stack.elementAt(stack.size() - 1);
            stack.removeElementAt(stack.size() - 1);
        } else {
            eventThread = null;
        }
        if (eventThread == null) eventQueue.run();
    }

    /**
     * Entry point for all incoming bytes; once an error is stored, everything is dropped. While
     * connected, data is collected for receiveText or written to outputStream, then handed to
     * dispatchData, regrouped first when maxBufferLen is set. Before that, proxy replies go to the
     * handshake for proxySettings.proxyType. Without an active proxy, the call waits for state 2
     * and then delivers again.
     */
    public void onDataIn(byte[] response, boolean complete) {
        if (lastError != null) return;
        if (state == 2) {
            collect: {
                // A pending receiveText collects bytes until the read is complete or readLimit is
                // reached; readLimit 100 ends a partial read at 100 buffered bytes. The text is
                // decoded with charsetName when set, and auto-read is paused until the next
                // receiveText.
                if (receivedText == null) {
                    ByteBuilder buffer = this.readBuffer;
                    int len;
                    if (useChunkLength) {
                        len = chunkLength;
                    } else {
                        len = response.length;
                    }
                    if (buffer.position == 0) {
                        buffer.setRange(response, 0, len);
                    } else {
                        buffer.appendRange(response, 0, len);
                    }
                    if (!complete) {
                        int limit = readLimit;
                        if (limit <= 0 || this.readBuffer.position < limit) {
                            break collect;
                        }
                    }
                    String text;
                    if (this.charsetName == null) {
                        text = this.readBuffer.toString();
                    } else {
                        byte[] bytes = this.readBuffer.toByteArray();
                        String charset = this.charsetName;
                        text = ByteUtil.decodeWithCharsetName(bytes, 0, bytes.length, charset);
                    }
                    receivedText = text;
                    this.readBuffer.clear();
                    setAutoResume(false);
                } else {
                    // Outside receiveText, the data goes to outputStream when one is set; a write
                    // failure is stored and stops later delivery.
                    try {
                        OutputStream stream = outputStream;
                        if (stream != null) {
                            stream.write(response, 0, useChunkLength ? chunkLength : response.length);
                        }
                    } catch (Exception e) {
                        setError(e);
                    }
                }
            }
            // Regrouping: pendingBuffer keeps leftovers, and each full record of maxBufferLen
            // bytes is dispatched. With maxBufferLen 4 and 10 bytes arriving, two records go out
            // and 2 bytes wait. This path returns without the plain dispatch below.
            if (maxBufferLen > 0) {
                int len;
                if (useChunkLength) {
                    len = chunkLength;
                } else {
                    len = response.length;
                }
                try {
                    if (response != null && len > 0) {
                        pendingBuffer.appendRange(response, 0, len + 0);
                    }
                    while (true) {
                        ByteBuilder pending = pendingBuffer;
                        int size = pending.position;
                        int recordSize = maxBufferLen;
                        if (size < recordSize || size <= 0) {
                            return;
                        }
                        if (recordSize > 0) {
                            byte[] record = pending.copyRange(0, recordSize);
                            ByteBuilder rest = pendingBuffer;
                            rest.removeRange(0, maxBufferLen);
                            pendingBuffer = rest;
                            if (useChunkLength) {
                                chunkLength = record.length;
                            }
                            dispatchData(record, false);
                            continue;
                        }
                        byte[] record = pending.toByteArray();
                        pendingBuffer.clear();
                        if (useChunkLength) {
                            chunkLength = record.length;
                        }
                        dispatchData(record, complete);
                    }
                } catch (Throwable e) {
                    throw e;
                }
            }
            dispatchData(response, complete);
            return;
        }
        try {
            ProxyConfig settings = this.proxySettings;
            if (settings != null && settings.proxyType != 0 && settings.enabled) {
                // Types other than 1 pass every reply to onRawData first; type 1 does it itself
                // after trimming the CR. Types 2 and 10 share the SOCKS4 reply handling, and types
                // 4 and 5 share processProxyResponse.
                if (settings.proxyType != 1) onRawData(response);
                switch (this.proxySettings.proxyType) {
                    case 1 :
                        processHttpProxyResponse(response, complete);
                        return;
                    case 2 :
                    case 10 :
                        processSocks4Response(response);
                        return;
                    case 3 :
                        processSocks5Response(response);
                        return;
                    case 4 :
                    case 5 :
                        processProxyResponse(response, complete);
                        return;
                    case 8 :
                        processDigestProxyResponse(response, complete);
                        return;
                    default :
                        return;
                }
            }
            // Data arrived before the connected state was set; wait for it, then deliver.
            Socket socket = connection.socket;
            // Gives up when the transport's socket was replaced or a disconnect began, and
            // otherwise waits in 100 ms steps.
            do {
                if (socket != connection.socket || state == 3) {
                    return;
                }
                AddressUtils.waitMillis(lock, 100);
            } while (state != 2);
            onDataIn(response, complete);
        } catch (CryptoException err) {
            setError(err);
            if (closeMode == 1) state = 0;
            try { connection.changeState(false, false); } catch (CryptoException ignored) {}
        }
    }

    /**
     * Bit 2 of the inherited flags follows whether both 0x3000 bits are set: 0x3000 sets it and
     * 0x1000 clears it. The mask itself goes to the wrapper's bufferSize on the platform path, or
     * to sslProtocols for built-in TLS.
     */
    public void setSslProtocols(int protocols) {
        flags = (protocols & 0x3000) == 12288 ? flags | 2 : flags & ~2;
        if (!useBuiltinTls()) {
            if (ensureSslConnection()) sslConnection.bufferSize = protocols;
        } else {
            sslProtocols = protocols;
        }
    }

    /**
     * Blocking text read while connected. It sets the limit and charset, clears readBuffer,
     * resumes reading and pumps doEvents until onDataIn fills receivedText. A disconnect throws
     * the stored error, or a new one with code 32000. receivedText is left set, so later data goes
     * to outputStream until the next call.
     */
    public String receiveText(int maxChars, String encoding) {
        if (state != 2) {
            String errMsg = StringDecoder.decode(2151, 38, 4);
            throw new CryptoException(1117, errMsg);
        }
        readLimit = maxChars;
        this.charsetName = encoding;
        this.receivedText = null;
        readBuffer.clear();
        readBuffer.charset = encoding;
        setAutoResume(true);
        String text;
        while (true) {
            text = this.receivedText;
            if (text != null) {
                break;
            }
            if (!isConnected()) {
                CryptoException error = this.lastError;
                throw error == null ? new CryptoException(32000, StringDecoder.decode(2189, 18, 121)) : error;
            }
            doEvents();
        }
        readLimit = 0;
        this.charsetName = null;
        return text;
    }

    /**
     * Built-in TLS is active at phase 3; the platform path also needs a wrapper that holds a TLS
     * socket.
     */
    public boolean isSslActive() {
        boolean ok;
        ok = true;
        if (useBuiltinTls()) {
            if (connectPhase != 3) ok = false;
        } else {
            if (connectPhase != 3 || sslConnection == null || sslConnection.sslSocket == null) {
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Transport callback. A failure is reported, stored, and ends the connect. On success,
     * counters reset, the traffic log opens and the log buffer clears; a failure opening the log
     * throws 303 before the try below and so reaches the transport callback. With a proxy, the
     * caller's line mode and delimiter are saved, framing is set per type and the first request is
     * sent. Without one, the connect completes at once.
     */
    public void onTransportConnected(CryptoException err) {
        if (err != null) {
            String topic = StringDecoder.decode(4068, 25, 59);
            reportStatus(topic, err);
            setError(err);
            finishConnect(err);
            return;
        }
        markActivity();
        resetCounters();
        if (logFile.length() > 0) {
            try { logStream = new FileOutputStream(logFile, true); }
            catch (IOException e) { throw new CryptoException(303, StringDecoder.decodeCommon(401, 45, 95)); }
        }
        ByteBuilder log = logBuffer;
        if (log != null) log.clear();
        try {
            if (proxySettings != null && proxySettings.proxyType != 0 && proxySettings.enabled) {
                savedLineMode = connection.lineMode;
                savedTerminator = connection.delimiter;
                connection.setLineMode(false);
                int mode = proxySettings.proxyType;
                // Type 1 reads LF lines, and types 2 and 10 read the 8-byte SOCKS4 reply. Type 3
                // greets with version 5 offering two methods, 0 and 2, then reads the 2-byte
                // method reply. Types 4, 5 and 8 use line mode, and type 8 also resets
                // authHeaderBuilder.
                if (mode == 1) {
                    connection.setDelimiter(Environment2.LF_BYTE);
                    headerBuffer.clear();
                    statusLine = null;
                    sendHttpConnect();
                } else if (mode == 2) {
                    connection.setDelimiter(Environment2.EMPTY_BYTES);
                    connection.setReadChunkSize(8);
                    sendSocks4Request();
                } else if (mode == 3) {
                    proxyStep = 1;
                    connection.setDelimiter(Environment2.EMPTY_BYTES);
                    connection.setReadChunkSize(2);
                    send(new byte[] { 5, 2, 0, 2 });
                } else if (mode == 4 || mode == 5) {
                    connection.setLineMode(true);
                    headerBuffer.clear();
                    statusLine = null;
                    sendAuthConnect();
                } else if (mode == 8) {
                    connection.setLineMode(true);
                    headerBuffer.clear();
                    statusLine = null;
                    authHeaderBuilder.reset();
                    sendDigestConnect();
                } else if (mode == 10) {
                    connection.setDelimiter(Environment2.EMPTY_BYTES);
                    connection.setReadChunkSize(8);
                    sendSocks4aRequest();
                }
            } else {
                completeConnect();
            }
        } catch (CryptoException err2) {
            setError(err2);
            if (closeMode == 1) state = 0;
            try { connection.changeState(false, false); } catch (CryptoException ignored) {}
        }
    }

    public boolean isDispatchFlag() {
        return dispatchFlag;
    }

    /**
     * Reply byte 1 with value 90 grants the request. Other values index socks4Errors at the code
     * minus 90, so 91 picks slot 1. Codes below 90, negative bytes and codes above 93 use a
     * generic suffix, and every refusal throws 118.
     */
    public final void processSocks4Response(byte[] response) {
        String errMsg;
        if (response[1] == 90) { completeConnect(); return; }
        try { errMsg = (int) response[1] + ": " + socks4Errors[response[1] - 90]; }
        catch (ArrayIndexOutOfBoundsException e) { errMsg = (int) response[1] + StringDecoder.decode(3823, 13, 108); }
        throw new CryptoException(118, StringDecoder.decode(3836, 16, 110) + errMsg + ".");
    }

    /**
     * Named setting access: a bare request reads the value and returns it as text; otherwise the
     * value is applied and "" is returned. Keys are compared with StringDecoder names. Some
     * branches serve two keys, some keys are read-only, and any unmatched key goes to
     * super.runCommand.
     */
    @Override
    public String runCommand(IniEntry request) {
        if (request.matchesKey(StringDecoder.decode(373, 6, 103))) {
            if (request.bare) {
                return authDomain;
            }
            authDomain = request.value;
        } else if (request.matchesKey(StringDecoder.decode(379, 14, 33))) {
            if (request.bare) {
                return ConfigLoader.builder("").append(this.connection.randomPort).toString();
            }
            this.connection.randomPort = request.asBoolean();
        } else if (request.matchesKey(StringDecoder.decode(393, 9, 31))) {
            if (request.bare) {
                return getLocalHost();
            }
            setLocalHost(request.value);
        } else if (request.matchesKey(StringDecoder.decode(402, 9, 86))) {
            if (request.bare) {
                return ConfigLoader.builder("").append(getLocalPort()).toString();
            }
            setLocalPort(request.asInt());
        } else if (request.matchesKey(StringDecoder.decode(411, 12, 7))) {
            if (request.bare) {
                return ByteUtil.bytesToString(extraBytes);
            }
            byte[] bytes = request.value.getBytes();
            setExtraBytes(bytes, 0, bytes == null ? 0 : bytes.length);
        } else if (request.matchesKey(StringDecoder.decode(423, 16, 33))) {
            if (request.bare) {
                return ConfigLoader.builder("").append(bindMode).toString();
            }
            setBindMode(request.asBoolean());
        } else if (request.matchesKey(StringDecoder.decode(439, 14, 93))) {
            if (request.bare) {
                return ConfigLoader.builder("").append(lineMode).toString();
            }
            setLineMode(request.asBoolean());
        } else if (request.matchesKey(StringDecoder.decode(453, 10, 52))) {
            if (request.bare) {
                return ConfigLoader.builder("").append(this.connection.reuseBound).toString();
            }
            setReuseAddress(request.asBoolean());
        } else if (request.matchesKey(StringDecoder.decode(463, 12, 111))) {
            if (request.bare) {
                return ConfigLoader.builder("").append(this.connection.receiveBufferSize).toString();
            }
            setReceiveBufferSize(request.asInt());
        } else if (request.matchesKey(StringDecoder.decode(475, 13, 8))) {
            if (request.bare) {
                return ConfigLoader.builder("").append(this.connection.sendBufferSize).toString();
            }
            setSendBufferSize(request.asInt());
        } else if (request.matchesKey(StringDecoder.decode(488, 13, 59))) {
            if (request.bare) {
                return ConfigLoader.builder("").append(bufferSize).toString();
            }
            setMaxLineLength(request.asInt());
        } else if (request.matchesKey(StringDecoder.decode(501, 23, 51))) {
            // This key always reads false. A written value is parsed but not kept, and
            // resetSessionCache is called.
            if (request.bare) {
                return new StringBuilder().append("").append(false).toString();
            }
            request.asBoolean();
            resetSessionCache();
        } else if (!request.matchesKey(StringDecoder.decode(524, 38, 14)) && !request.matchesKey(StringDecoder.decode(562, 32, 27))) {
            if (request.matchesKey(StringDecoder.decode(594, 24, 114))) {
                if (request.bare) {
                    return ConfigLoader.builder("").append(eventOption).toString();
                }
                eventOption = request.asBoolean();
            } else if (request.matchesKey(StringDecoder.decode(618, 7, 113))) {
                if (request.bare) {
                    return ConfigLoader.builder("").append(isIPv6()).toString();
                }
                // The value "2" turns preferIPv4 off; any other value is read as a boolean.
                if (request.value.trim().equals("2")) {
                    request.asInt();
                    this.connection.preferIPv4 = false;
                } else {
                    boolean enabled = request.asBoolean();
                    this.connection.preferIPv4 = enabled;
                }
            } else if (request.matchesKey(StringDecoder.decode(625, 15, 101))) {
                if (request.bare) {
                    return ConfigLoader.builder("").append(this.connection.maxBytesPerSec).toString();
                }
                setTimeLimit(request.asLong());
            } else if (request.matchesKey(StringDecoder.decode(640, 20, 57))) {
                if (request.bare) {
                    return ConfigLoader.builder("").append(useSystemProxy).toString();
                }
                useSystemProxy = request.asBoolean();
            } else if (request.matchesKey(StringDecoder.decode(660, 24, 38))) {
                if (request.bare) {
                    return tlsCiphers;
                }
                // Cipher, curve and algorithm lists for the built-in handler are normalized by
                // TlsProtocolHandler before they are stored.
                tlsCiphers = TlsProtocolHandler.normalizeCiphers(request.value);
            } else if (request.matchesKey(StringDecoder.decode(684, 13, 108))) {
                if (request.bare) {
                    return tlsServerName;
                }
                tlsServerName = request.value;
            } else if (request.matchesKey(StringDecoder.decode(697, 13, 114))) {
                if (request.bare) {
                    return ConfigLoader.builder("").append(ByteUtil.bytesToHexString(tlsExtraBytes)).toString();
                }
                tlsExtraBytes = ByteUtil.transformString(request.value);
            } else if (request.matchesKey(StringDecoder.decode(710, 15, 89))) {
                if (request.bare) {
                    return ConfigLoader.builder("").append(this.tlsStrictRenegotiation).toString();
                }
                this.tlsStrictRenegotiation = request.asBoolean();
            } else if (request.matchesKey(StringDecoder.decode(725, 19, 39))) {
                // Reads and writes the check flag of whichever TLS path is active.
                if (request.bare) {
                    return ConfigLoader.builder("").append(useBuiltinTls() ? builtinTlsCheck : socketTlsCheck).toString();
                }
                boolean enabled = request.asBoolean();
                if (useBuiltinTls()) {
                    builtinTlsCheck = enabled;
                } else {
                    socketTlsCheck = enabled;
                }
            } else if (!request.matchesKey(StringDecoder.decode(744, 11, 7)) && !request.matchesKey(StringDecoder.decode(755, 18, 70))) {
                if (request.matchesKey(StringDecoder.decode(773, 24, 18))) {
                    if (request.bare) {
                        StringBuilder builder = ConfigLoader.builder("");
                        SslConnection ssl = sslConnection;
                        return builder.append(ssl != null ? ssl.verifyChain : false).toString();
                    }
                    boolean enabled = request.asBoolean();
                    // Changing chain verification rebuilds the wrapper's trust.
                    if (ensureSslConnection()) {
                        sslConnection.verifyChain = enabled;
                        sslConnection.resetTrust();
                    }
                } else if (request.matchesKey(StringDecoder.decode(797, 28, 117))) {
                    if (request.bare) {
                        return ConfigLoader.builder("").append(isStrictChain()).toString();
                    }
                    boolean enabled = request.asBoolean();
                    if (ensureSslConnection()) {
                        sslConnection.strictChain = enabled;
                    }
                } else if (request.matchesKey(StringDecoder.decode(825, 22, 78))) {
                    if (request.bare) {
                        return getCipherList();
                    }
                    setCipherList(request.value);
                } else if (request.matchesKey(StringDecoder.decode(847, 15, 5))) {
                    if (request.bare) {
                        return ConfigLoader.builder("").append(reuseSession).toString();
                    }
                    reuseSession = request.asBoolean();
                } else if (request.matchesKey(StringDecoder.decode(862, 11, 62))) {
                    if (request.bare) {
                        return ConfigLoader.builder("").append(getSslProvider()).toString();
                    }
                    setSslProvider(request.value);
                } else if (request.matchesKey(StringDecoder.decode(873, 17, 24))) {
                    if (request.bare) {
                        return ConfigLoader.builder("").append(getSslFlags()).toString();
                    }
                    setSslFlags(request.asInt());
                } else if (request.matchesKey(StringDecoder.decode(890, 19, 53))) {
                    if (request.bare) {
                        return ConfigLoader.builder("").append(getSslProtocols()).toString();
                    }
                    setSslProtocols(request.asInt());
                } else if (request.matchesKey(StringDecoder.decode(909, 13, 74))) {
                    if (request.bare) {
                        return ConfigLoader.builder("").append(clientSide).toString();
                    }
                    clientSide = request.asBoolean();
                } else if (request.matchesKey(StringDecoder.decode(922, 21, 78))) {
                    if (request.bare) {
                        return ConfigLoader.builder("").append(sslExtraOption).toString();
                    }
                    sslExtraOption = request.asBoolean();
                } else if (request.matchesKey(StringDecoder.decode(943, 19, 112))) {
                    if (request.bare) {
                        return ConfigLoader.builder("").append(trustAllCertificates).toString();
                    }
                    trustAllCertificates = request.asBoolean();
                } else if (request.matchesKey(StringDecoder.decode(962, 22, 3))) {
                    if (request.bare) {
                        return ConfigLoader.builder("").append(tlsExtendedCheck).toString();
                    }
                    tlsExtendedCheck = request.asBoolean();
                } else if (request.matchesKey(StringDecoder.decode(984, 18, 42))) {
                    if (request.bare) {
                        return ConfigLoader.builder("").append(dynamicMode).toString();
                    }
                    dynamicMode = request.asBoolean();
                } else if (request.matchesKey(StringDecoder.decode(1002, 18, 126))) {
                    // Proxy keys recreate proxySettings when it is null before reading or writing
                    // it.
                    if (proxySettings == null) {
                        proxySettings = new ProxyConfig();
                    }
                    if (request.bare) {
                        return ConfigLoader.builder("").append(proxySettings.secure).toString();
                    }
                    proxySettings.setSecure(request.asBoolean());
                } else if (request.matchesKey(StringDecoder.decode(1020, 12, 37))) {
                    if (proxySettings == null) {
                        proxySettings = new ProxyConfig();
                    }
                    if (request.bare) {
                        return ConfigLoader.builder("").append(proxySettings.proxyType).toString();
                    }
                    proxySettings.setProxyType(request.asInt());
                } else if (request.matchesKey(StringDecoder.decode(1032, 12, 27))) {
                    if (proxySettings == null) {
                        proxySettings = new ProxyConfig();
                    }
                    if (request.bare) {
                        return proxySettings.host;
                    }
                    proxySettings.setHost(request.value);
                } else if (request.matchesKey(StringDecoder.decode(1044, 12, 68))) {
                    if (proxySettings == null) {
                        proxySettings = new ProxyConfig();
                    }
                    if (request.bare) {
                        return ConfigLoader.builder("").append(proxySettings.port).toString();
                    }
                    proxySettings.setPort(request.asInt());
                } else if (request.matchesKey(StringDecoder.decode(1056, 12, 24))) {
                    if (proxySettings == null) {
                        proxySettings = new ProxyConfig();
                    }
                    if (request.bare) {
                        return proxySettings.user;
                    }
                    proxySettings.setUser(request.value);
                } else if (request.matchesKey(StringDecoder.decode(1068, 16, 115))) {
                    if (proxySettings == null) {
                        proxySettings = new ProxyConfig();
                    }
                    if (request.bare) {
                        return proxySettings.password;
                    }
                    proxySettings.setPassword(request.value);
                } else if (request.matchesKey(StringDecoder.decode(1084, 21, 51))) {
                    if (proxySettings == null) {
                        proxySettings = new ProxyConfig();
                    }
                    if (request.bare) {
                        return proxySettings.authorization;
                    }
                    proxySettings.setAuthorization(request.value);
                } else if (request.matchesKey(StringDecoder.decode(1105, 24, 13))) {
                    if (request.bare) {
                        return ConfigLoader.builder("").append(extendedEvents).toString();
                    }
                    extendedEvents = request.asBoolean();
                } else if (request.matchesKey(StringDecoder.decode(1129, 13, 85))) {
                    if (request.bare) {
                        return ConfigLoader.builder("").append(useSsl).toString();
                    }
                    useSsl = request.asBoolean();
                } else if (request.matchesKey(StringDecoder.decode(1142, 11, 102))) {
                    if (request.bare) {
                        return pathName;
                    }
                    pathName = request.value;
                } else if (request.matchesKey(StringDecoder.decode(1153, 12, 70))) {
                    if (request.bare) {
                        return ConfigLoader.builder("").append(isNoDelay()).toString();
                    }
                    setNoDelay(request.asBoolean());
                } else if (request.matchesKey(StringDecoder.decode(1165, 13, 8))) {
                    if (request.bare) {
                        return ConfigLoader.builder("").append(getLingerTime()).toString();
                    }
                    setLingerTime(request.asInt());
                } else if (request.matchesKey(StringDecoder.decode(1178, 17, 115))) {
                    if (request.bare) {
                        return ConfigLoader.builder("").append(getTrafficClass()).toString();
                    }
                    setTrafficClass(request.asInt());
                } else if (request.matchesKey(StringDecoder.decode(1195, 10, 90))) {
                    if (request.bare) {
                        return ConfigLoader.builder("").append(getKeepAliveInterval()).toString();
                    }
                    setKeepAliveInterval(request.asInt());
                } else if (request.matchesKey(StringDecoder.decode(1205, 6, 23))) {
                    if (request.bare) {
                        return ConfigLoader.builder("").append(isKeepAlive()).toString();
                    }
                    setKeepAlive(request.asBoolean());
                } else if (request.matchesKey(StringDecoder.decode(1211, 18, 15))) {
                    if (request.isBare()) {
                        return ConfigLoader.builder("").append(authEnabled).toString();
                    }
                    authEnabled = request.asBoolean();
                } else if (request.matchesKey(StringDecoder.decode(1229, 9, 102))) {
                    if (request.isBare()) {
                        return ConfigLoader.builder("").append(isSecureFlag()).toString();
                    }
                    setSecureFlag(request.asBoolean());
                } else if (request.matchesKey(StringDecoder.decode(1238, 21, 0))) {
                    if (request.isBare()) {
                        return targetName;
                    }
                    targetName = request.getValue();
                } else if (request.matchesKey(StringDecoder.decode(1259, 13, 127))) {
                    if (request.isBare()) {
                        return serverInfoText;
                    }
                    serverInfoText = request.getValue();
                } else if (request.matchesKey(StringDecoder.decode(1272, 20, 59))) {
                    if (request.isBare()) {
                        return ConfigLoader.builder("").append(sessionFlag).toString();
                    }
                    sessionFlag = request.asBoolean();
                } else if (request.matchesKey(StringDecoder.decode(1292, 11, 116))) {
                    if (request.isBare()) {
                        return challengeText;
                    }
                    challengeText = request.getValue();
                } else if (!request.matchesKey(StringDecoder.decode(1303, 11, 19)) && !request.matchesKey(StringDecoder.decode(1314, 12, 97)) || !request.isBare()) {
                    if (request.matchesKey(StringDecoder.decode(1326, 17, 64))) {
                        if (request.isBare()) {
                            return httpCharset;
                        }
                        httpCharset = request.getValue();
                    } else if (request.matchesKey(StringDecoder.decode(1343, 17, 107))) {
                        if (request.isBare()) {
                            return ConfigLoader.builder("").append(connectTimeout).toString();
                        }
                        connectTimeout = request.asInt();
                    } else if (request.matchesKey(StringDecoder.decode(1360, 15, 55))) {
                        if (request.isBare()) {
                            return ConfigLoader.builder("").append(certLabelText).toString();
                        }
                        certLabelText = request.getRawValue();
                    } else if (request.matchesKey(StringDecoder.decode(1375, 24, 26))) {
                        if (request.isBare()) {
                            return tlsCurves;
                        }
                        tlsCurves = TlsProtocolHandler.normalizeCurves(request.getValue());
                    } else if (request.matchesKey(StringDecoder.decode(1399, 19, 30))) {
                        if (request.isBare()) {
                            return tlsCertSignatureAlgorithms;
                        }
                        tlsCertSignatureAlgorithms = TlsProtocolHandler.normalizeAlgorithms(request.getValue(), true);
                    } else if (request.matchesKey(StringDecoder.decode(1418, 20, 90))) {
                        if (request.isBare()) {
                            return tlsSignatureAlgorithms;
                        }
                        tlsSignatureAlgorithms = TlsProtocolHandler.normalizeAlgorithms(request.getValue(), true);
                    } else if (request.matchesKey(StringDecoder.decode(1438, 20, 12))) {
                        if (request.isBare()) {
                            return tlsSignatureSchemes;
                        }
                        tlsSignatureSchemes = TlsProtocolHandler.normalizeAlgorithms(request.getValue(), false);
                    } else if (request.matchesKey(StringDecoder.decode(1458, 13, 27))) {
                        if (request.isBare()) {
                            return ConfigLoader.builder("").append(tlsCompression).toString();
                        }
                        tlsCompression = request.asBoolean();
                    } else if (request.matchesKey(StringDecoder.decode(1471, 19, 60))) {
                        if (request.isBare()) {
                            return getProxyExceptions();
                        }
                        setProxyExceptions(request.getRawValue());
                    } else if (request.matchesKey(StringDecoder.decode(1490, 13, 20))) {
                        if (request.isBare()) {
                            return ConfigLoader.builder("").append(isDispatchFlag()).toString();
                        }
                        setDispatchFlag(request.asBoolean());
                    } else if (request.matchesKey(StringDecoder.decode(1503, 16, 90))) {
                        if (request.isBare()) {
                            return ConfigLoader.builder("").append(tlsEnableExtensions).toString();
                        }
                        tlsEnableExtensions = request.asBoolean();
                    } else if (request.matchesKey(StringDecoder.decode(1519, 22, 124))) {
                        if (request.isBare()) {
                            return ConfigLoader.builder("").append(useChunkLength).toString();
                        }
                        useChunkLength = request.asBoolean();
                    } else if (!request.matchesKey(StringDecoder.decode(1541, 7, 19)) && !request.matchesKey(StringDecoder.decode(1548, 10, 84))) {
                        if (request.matchesKey(StringDecoder.decode(1558, 16, 70))) {
                            if (request.isBare()) {
                                return tlsApplicationProtocols;
                            }
                            tlsApplicationProtocols = request.getRawValue();
                        } else if (!request.matchesKey(StringDecoder.decode(1574, 8, 76)) && !request.matchesKey(StringDecoder.decode(1582, 11, 121))) {
                            // Read-only key: the transport's remote address.
                            if (request.matchesKey(StringDecoder.decode(1593, 12, 0)) && request.isBare()) {
                                return getConnectionInfo();
                            }
                            if (!request.matchesKey(StringDecoder.decode(1605, 24, 54))) {
                                // Six read-only keys are looked up by their own name in the
                                // session information. That is the platform wrapper's table, or
                                // the transport's saved properties for built-in TLS; a key not
                                // found gives "".
                                if (request.isBare() && (request.matchesKey(StringDecoder.decode(1629, 20, 117)) || request.matchesKey(StringDecoder.decode(1649, 19, 77))
                                        || request.matchesKey(StringDecoder.decode(1668, 24, 12)) || request.matchesKey(StringDecoder.decode(1692, 20, 75))
                                        || request.matchesKey(StringDecoder.decode(1712, 24, 110)) || request.matchesKey(StringDecoder.decode(1736, 28, 106)))) {
                                    Hashtable properties = null;
                                    if (!useBuiltinTls()) {
                                        SslConnection ssl = sslConnection;
                                        if (ssl != null) {
                                            properties = ssl.getSessionInfo();
                                        }
                                    }
                                    if (useBuiltinTls()) {
                                        SocketConnection conn = this.connection;
                                        if (conn != null) {
                                            properties = conn.getSavedProperties();
                                        }
                                    }
                                    if (properties != null && properties.containsKey(request.getKey())) {
                                        return (String) AddressUtils.getFromMap(properties, request.getKey());
                                    }
                                    return "";
                                }
                                return super.runCommand(request);
                            }
                            if (request.isBare()) {
                                return "" + isSessionOption();
                            }
                            setSessionOption(request.asBoolean());
                        } else {
                            if (request.isBare()) {
                                return "" + tlsRevocationCheck;
                            }
                            tlsRevocationCheck = request.asBoolean();
                        }
                    } else {
                        if (request.isBare()) {
                            return tlsClientIdentity;
                        }
                        tlsClientIdentity = request.getRawValue();
                    }
                } else {
                    NtlmAuthenticator authenticator = this.httpAuthenticator;
                    if (authenticator != null) {
                        return authenticator.describe();
                    }
                }
            } else {
                if (request.bare) {
                    SslConnection ssl = sslConnection;
                    return ssl != null ? ssl.protocolVersion : SslConnection.defaultProtocol;
                }
                String value = request.value;
                if (ensureSslConnection()) {
                    SslConnection ssl = sslConnection;
                    String previous = ssl.protocolVersion;
                    // null is stored as "" and "*" as the default protocol; the context is reset
                    // only when the stored value actually changes.
                    if (value == null) {
                        value = "";
                    }
                    ssl.protocolVersion = value;
                    if (value.equals("*")) {
                        ssl.protocolVersion = SslConnection.defaultProtocol;
                    }
                    if (!ssl.protocolVersion.equals(previous)) {
                        ssl.resetContext();
                    }
                }
            }
        } else {
            if (request.bare) {
                return ConfigLoader.builder("").append(deferStatus).toString();
            }
            deferStatus = request.asBoolean();
        }
        return "";
    }

}
