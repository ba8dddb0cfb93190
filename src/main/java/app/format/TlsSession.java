package app.format;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

/**
 * A TLS session of the built-in engine kept for resumption: the context that holds the session
 * cache and the session last negotiated in it.
 */
public class TlsSession {
    public SSLContext context;
    public SSLSession sslSession;

    public TlsSession(SSLContext context, SSLSession sslSession) {
        this.context = context;
        this.sslSession = sslSession;
    }
}
