/*
 * Both constructors give the wrapped RuntimeException the protocol error's own cause, not the
 * protocol error itself.
 */
package app.device.info;

import licensing.ProtocolException;

// Wraps a protocol error, appending its code to the message.
public class WrappedCheckException extends com.alrovan.ipworks3ds.sdk.error.WrappedSdkException {

    public WrappedCheckException(String section, ProtocolException cause) {
        // Example: section init, message timeout and code 5 give init, a tab, then timeout [5].
        super(new RuntimeException(section + "\t" + cause.getMessage() + " [" + cause.code + "]", cause.getCause()));
    }

    public WrappedCheckException(ProtocolException cause) {
        super(new RuntimeException(cause.getMessage() + " [" + cause.code + "]", cause.getCause()));
    }
}
