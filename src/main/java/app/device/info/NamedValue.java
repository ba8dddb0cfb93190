/*
 * An immutable pair handed to the receiver's completed; ChallengeHandler fills it with the session
 * key and the result text.
 */
package app.device.info;

/**
 * The challenge completed: the SDK transaction id and the transaction status.
 */
public class NamedValue {
    public final String transactionId;
    public final String status;

    public NamedValue(String transactionId, String status) {
        this.transactionId = transactionId;
        this.status = status;
    }
}
