/*
 * a() runs on the caller's thread: it installs the receiver, prepares the shared SecurityCore
 * session and starts the clock. It then leaves the first request to a worker thread, which either
 * reports a result at once or opens the challenge screen. getChallengeType reads uiType from that
 * same session's client.
 */
package app.device.info;

import android.app.Activity;

import app.format2.AddressUtils;
import licensing.ChallengeRequest;

/**
 * A challenge transaction. doChallenge sends the first challenge request on a worker thread, then
 * opens the challenge screen the answer asks for; the outcome goes to the app's receiver.
 */
public class ChallengeHandler implements com.alrovan.ipworks3ds.sdk.l_2 {
    public final String serverTransactionID;
    public final String acsTransactionID;

    public ChallengeHandler(String serverTransactionID, String acsTransactionID) {
        this.serverTransactionID = serverTransactionID;
        this.acsTransactionID = acsTransactionID;
    }

    // The type of the current challenge screen, from the last answer.
    public static ChallengeType getChallengeType() {
        ProtocolSession session = SecurityCore.INSTANCE.getSession();
        // Before any client exists, uiType counts as 0. Values 1 to 5 map by ordinal, so 3 gives
        // MULTI_SELECT, while 0, negatives and 6 or more give NONE.
        int type = session.client == null ? 0 : session.client.content.uiType;
        ChallengeType[] types = ChallengeType.values();
        return type > 0 && type < types.length ? types[type] : ChallengeType.NONE;
    }

    @Override
    public void a(final Activity activity, String acsUrl, ChallengeStatusReceiver receiver, int timeoutMinutes) {
        final SecurityCore core = SecurityCore.INSTANCE;
        final ProtocolSession session = core.getSession();
        // The forwarder is replaced for every transaction, so the worker's outcomes below reach
        // this call's receiver.
        core.logger = new CallbackForwarder(receiver);
        session.ensureConnected();
        session.client.setTransaction(this.serverTransactionID, this.acsTransactionID, acsUrl);
        // The clock starts before the worker runs, so the first request already counts against
        // timeoutMinutes.
        session.startTimeout(timeoutMinutes);
        new Thread() {
            @Override
            public void run() {
                if (!ChallengeActivity.submitRequest(null)) {
                    return;
                }
                ChallengeRequest client = session.client;
                if (client.content.skipChallenge) {
                    core.getLogger().onResult(new NamedValue(session.getSessionKey(), client.content.resultText.text()));
                    return;
                }
                try {
                    activity.startActivity(AddressUtils.createChallengeIntent(activity));
                } catch (android.content.ActivityNotFoundException | com.alrovan.ipworks3ds.sdk.error.WrappedSdkException e) {
                    // Both failures are reported with code "0" and the stack trace as the message.
                    core.getLogger().onError(new ErrorDetails("0", AddressUtils.stackTraceToString(e)));
                }
            }
        }.start();
    }
}
