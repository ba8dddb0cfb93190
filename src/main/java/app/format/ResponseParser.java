/*
 * Pairs a certificate, which is null until set, with a holder for its key material.
 */
package app.format;

/**
 * A certificate and its key material read from one response.
 */
public class ResponseParser {
    public EncryptionContext keyStore = null;
    public HandshakeState config = new HandshakeState();
}
