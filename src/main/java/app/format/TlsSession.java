/*
 * Holds the SSLContext, with its session cache, that startHandshake reuses when reuseSession is
 * set.
 */
package app.format;

import javax.net.ssl.SSLContext;

/**
 * A TLS session of the built-in engine kept for resumption: the context that holds the session
 * cache.
 */
public class TlsSession {
    public SSLContext context;

    public TlsSession(SSLContext context) {
        this.context = context;
    }
}
