package app.format;

/**
 * Marks the certificate manager's listener; its calls go through ListenerImpl.
 */
public interface Listener {
}
