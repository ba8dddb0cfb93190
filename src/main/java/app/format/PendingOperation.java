/*
 * Carries one deferred call to a ProxyConnection: the caller fills the parameter fields and sets
 * opCode, and run performs the matching connection method while holding the connection's lock.
 * After dispatch it calls notifyAll on that lock so threads waiting on it can continue.
 */
package app.format;

public class PendingOperation {

    public PendingOperation(ProxyConnection proxyConnection) {
        this.connection = proxyConnection;
        // Shares the connection's lock object, so run is serialized with any other code
        // synchronized on it.
        this.synchronizationObject = proxyConnection.lock;
    }

    public void run() {
        synchronized (this.synchronizationObject) {
            int currentOpCode = this.opCode;
            this.opCode = 0;

            // The op code is cleared before it is dispatched
            switch (currentOpCode) {
                case 2:
                    this.connection.logMessage(this.message);
                    break;

                case 3:
                    this.connection.handle(this.buffer, this.keyAlias, this.keyPassword, this.message, this.flags);
                    break;

                case 4:
                    this.connection.finishConnect(this.request);
                    break;

                case 5:
                    this.connection.handleDisconnect(this.request);
                    break;

                case 6:
                    ProxyConnection conn = this.connection;
                    CryptoException ex = this.request;
                    Object id = this.tag;
                    Object obj = this.payload;

                    // Compared by reference: the operation applies only when tag is the
                    // connection's current socket object, and otherwise nothing is reported.
                    if (conn.connection.socket != id) {
                        break;
                    }

                    String msg;
                    CryptoException logData;

                    // A non-null request is recorded through setError before lastError is
                    // reported.
                    if (ex != null) {
                        conn.setError(ex);
                        msg = IntFormatter.formatSegment(4508, 22, 58);
                        logData = conn.lastError;
                    } else {
                        msg = IntFormatter.formatSegment(4530, 23, 108);
                        logData = conn.lastError;
                    }

                    conn.reportStatus(msg, logData);
                    conn.finishSslHandshake(ex, id, obj, true);
                    break;

                case 7:
                    this.connection.reportStatus(this.label, this.request);
                    break;

                case 8:
                    this.connection.onTlsHandshakeDone(this.request);
            }

            // Runs for every op code, including 0 and values that match no case.
            this.synchronizationObject.notifyAll();
        }
    }

    public ProxyConnection connection;
    public CryptoException request;
    public String message;
    public Object synchronizationObject;
    public Object tag;
    public String label;
    public String keyAlias;
    public String keyPassword;
    public boolean[] flags;
    public byte[] buffer;
    public Object payload;
    /**
     * 0 means nothing pending; values 2 to 8 select the call that run makes.
     */
    public int opCode;
}
