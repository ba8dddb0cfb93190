/*
 * Adapts SslConnection callbacks onto a ProxyConnection, and each overridden method passes its
 * arguments unchanged to one delegate method. sendPacket and writeRecord both go to
 * verifyCertificate with the same argument order. finishHandshake goes to onSslResult, and log
 * goes to logMessageLocked.
 */
package app.format;

public final class DelegatingListener extends SslConnection
{
    public final ProxyConnection delegate;

    public DelegatingListener(Environment2 streamSession, Object securityConfig, ProxyConnection delegate) {
        super(streamSession, securityConfig);
        this.delegate = delegate;
    }

    @Override
    public void sendPacket(byte[] record, String challenge, String key, String iv, boolean[] spDone) {
        delegate.verifyCertificate(record, challenge, key, iv, spDone);
    }

    @Override
    public void finishHandshake(CryptoException ke, Object connection, Object forceDeregister) {
        delegate.onSslResult(ke, connection, forceDeregister);
    }

    @Override
    public void log(String message) {
        delegate.logMessageLocked(message);
    }

    @Override
    public void writeRecord(byte[] packet, String socketId, String transformId, String packetSent, boolean[] alert) {
        delegate.verifyCertificate(packet, socketId, transformId, packetSent, alert);
    }

}
