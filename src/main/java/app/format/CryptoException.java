/*
 * Wraps failures as one unchecked exception type with an int code. Wrapping another
 * CryptoException keeps its code; any other cause gets -1.
 */
package app.format;

/**
 * The library's error: a message and a numeric code. Unchecked, so that it passes through
 * methods that declare nothing.
 */
public class CryptoException extends RuntimeException {
    public int errorCode;

    public CryptoException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * errorCode stays 0 in this form.
     */
    public CryptoException(String message) {
        super(message);
    }

    /**
     * There is no message in this form, so getMessage returns null.
     */
    public CryptoException(int errorCode) {
        this.errorCode = errorCode;
    }

    public CryptoException(Throwable cause) {
        // The message comes from the cause, or its class name when it has none, so a bare
        // IOException gives "java.io.IOException".
        this(cause, getErrorCode(cause), describeCause(cause));
    }

    public CryptoException(Throwable cause, String message) {
        this(cause, getErrorCode(cause), message);
    }

    public CryptoException(Throwable cause, int errorCode, String message) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    // The message of a throwable, or its class name when it has none.
    public static String describeCause(Throwable cause) {
        String message = cause.getMessage();
        return message != null ? message : cause.getClass().getName();
    }

    public static String messageOf(Throwable cause) {
        return describeCause(cause);
    }

    public static int getErrorCode(Throwable cause) {
        return cause instanceof CryptoException ? ((CryptoException) cause).errorCode : -1;
    }
}
