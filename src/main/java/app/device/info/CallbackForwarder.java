/*
 * Forwards each outcome to one ChallengeStatusReceiver method and passes the event objects through
 * unchanged; a null receiver turns every call into a no-op.
 */
package app.device.info;

/**
 * Hands the challenge outcome on to the app's receiver; without a receiver nothing is forwarded.
 */
public class CallbackForwarder {
    /**
     * Fixed at construction, so another receiver needs a new forwarder.
     */
    public final ChallengeStatusReceiver receiver;

    public CallbackForwarder(ChallengeStatusReceiver receiver) {
        this.receiver = receiver;
    }

    public void onError(ErrorDetails details) {
        if (receiver != null) {
            receiver.runtimeError(details);
        }
    }

    public void onBlocked() {
        if (receiver != null) {
            receiver.blocked();
        }
    }

    /**
     * Goes to protocolError; there is no separate challenge callback.
     */
    public void onChallenge(ChallengeEvent event) {
        if (receiver != null) {
            receiver.protocolError(event);
        }
    }

    public void onResult(NamedValue result) {
        if (receiver != null) {
            receiver.completed(result);
        }
    }

    /**
     * Goes to receiver.cancelled; no success callback is ever called.
     */
    public void onSuccess() {
        if (receiver != null) {
            receiver.cancelled();
        }
    }
}
