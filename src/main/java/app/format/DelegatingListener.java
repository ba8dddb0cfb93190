package app.format;

public final class DelegatingListener extends SslSocketHandler
{
    public final ProxyConnection delegate;

    public DelegatingListener(StreamSession streamSession, Object securityConfig, ProxyConnection delegate) {
        super(streamSession, securityConfig);
        this.delegate = delegate;
    }

    @Override
    public void sendPacket(byte[] record, String challenge, String key, String iv, boolean[] spDone) {
        delegate.onAuthChallenge(record, challenge, key, iv, spDone);
    }

    @Override
    public void finishHandshake(CryptoException ke, Object connection, Object forceDeregister) {
        delegate.bypassAuth(ke, connection, forceDeregister);
    }

    @Override
    public void log(String message) {
        delegate.pendingLine(message);
    }

    @Override
    public void writeRecord(byte[] packet, String socketId, String transformId, String packetSent, boolean[] alert) {
        delegate.onAuthChallenge(packet, socketId, transformId, packetSent, alert);
    }

}
