package app.format;

/**
 * Receives the certificate manager's log lines and the certificates it lists.
 */
public interface Listener {
    void log(int level, String message, String tag);

    void onCertificate(byte[] encoded, String subject, String issuer, String serial, int flags, int extraFlags);
}
