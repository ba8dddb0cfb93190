/*
 * An immutable pair that is built once and handed to the receiver's protocolError; the constructor
 * checks neither field, so both may be null.
 */
package app.device.info;

/**
 * A protocol error from the ACS: the SDK transaction id and the error message.
 */
public class ChallengeEvent {
    public final String transactionId;
    public final com.alrovan.ipworks3ds.sdk.o.b error;

    public ChallengeEvent(String transactionId, com.alrovan.ipworks3ds.sdk.o.b error) {
        this.transactionId = transactionId;
        this.error = error;
    }
}
