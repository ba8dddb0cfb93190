/*
 * Carries a numeric code next to the message, so callers can branch on where a failure came from.
 * For example, an ACS error code 203 arrives as 1203. code is public and not final.
 */
package licensing;

/**
 * An error of the challenge protocol. Codes above 1000 are the ACS's error codes plus 1000; lower
 * codes are the SDK's own (transport, message format).
 */
public class ProtocolException extends Exception {
    public int code;

    public ProtocolException(int code, String message) {
        super(message);
        this.code = code;
    }

    public ProtocolException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }
}
