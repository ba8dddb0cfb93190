/*
 * Holds six collaborator references that stay null until they are assigned; the constructor reads
 * Environment2.EMPTY_BYTES, which makes Java run that class's static setup first.
 */
package app.format;

public class ProviderContext {
    public HandshakeState session = null;
    public EncryptionContext keyStore = null;
    public ResponseLoader certificates = null;
    public ChainBuilder profile = null;
    public ResponseParser transport = null;
    public BundleLoader logger = null;

    public ProviderContext() {
        byte[] empty = Environment2.EMPTY_BYTES;
    }
}
