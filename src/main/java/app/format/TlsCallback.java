package app.format;

/**
 * Marks a connection that takes the built-in TLS engine's callbacks itself.
 */
public interface TlsCallback {
}
