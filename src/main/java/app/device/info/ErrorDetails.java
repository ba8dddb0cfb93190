/*
 * An immutable pair of code and message. The ProtocolException constructor turns the int code into
 * text, so 6 becomes "6".
 */
package app.device.info;

import licensing.ProtocolException;

/**
 * A runtime error of the challenge: code and message.
 */
public class ErrorDetails {
    public final String code;
    public final String message;

    public ErrorDetails(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public ErrorDetails(ProtocolException error) {
        this("" + error.code, error.getMessage());
    }
}
