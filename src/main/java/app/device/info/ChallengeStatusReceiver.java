/*
 * Called through CallbackForwarder, which skips every call when the receiver is null.
 */
package app.device.info;

/**
 * The app's receiver of the challenge outcome, handed to the transaction.
 */
public interface ChallengeStatusReceiver {
    void completed(NamedValue event);

    void cancelled();

    void blocked();

    void protocolError(ChallengeEvent event);

    void runtimeError(ErrorDetails event);
}
