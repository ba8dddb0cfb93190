/*
 * Mutable per-session state shared through SecurityCore. ensureConnected creates the client and
 * the session id on demand, the challenge code then reads the last answer through client.content,
 * and close drops only the client. Every method copes with a missing client except execute, which
 * fails.
 */
package app.device.info;

import android.content.Context;

import java.util.List;
import java.util.UUID;

import licensing.BaseSession;
import licensing.ChallengeRequest;
import licensing.ProtocolException;

/**
 * The SDK's session with the challenge client: the settings, the SDK transaction id, the device
 * parameters and the challenge deadline. Its getters give the challenge screen the texts of the
 * last answer ("" when there is none).
 */
public class ProtocolSession {
    public ChallengeSettings config;
    public String sessionId;
    public ChallengeRequest client;
    public List<BaseSession> listeners;
    public Object converter;
    public Context context;
    public final com.alrovan.ipworks3ds.sdk.d_2 logSink;
    public long deadlineMillis;

    public ProtocolSession(Context context, com.alrovan.ipworks3ds.sdk.d_2 logSink, ChallengeSettings config) {
        this.context = context;
        this.logSink = logSink;
        this.config = config;
    }

    public void ensureConnected() {
        if (this.client == null) {
            this.client = new ChallengeRequest();
        }
        // The id survives close(), so a reconnected session reuses it.
        if (this.sessionId == null) {
            this.sessionId = UUID.randomUUID().toString();
        }
    }

    public void close() {
        this.client = null;
    }

    public void log(int level, String message, String tag) {
        if (this.logSink != null) {
            this.logSink.a(level, message, tag);
        }
    }

    // Starts the challenge clock.
    public void startTimeout(int minutes) {
        // Long arithmetic avoids int overflow: 5 minutes puts the deadline 300000 ms ahead.
        this.deadlineMillis = System.currentTimeMillis() + minutes * 60000L;
    }

    // Seconds left before the challenge times out.
    public int getTimeout() {
        // Turns negative once the deadline passes; 90 s into a 5-minute window it returns 210.
        // Before startTimeout it is far below zero.
        return (int) ((this.deadlineMillis - System.currentTimeMillis()) / 1000);
    }

    public String execute(String command) throws ProtocolException {
        if (this.client == null) {
            // Fails with code 6 rather than a NullPointerException when no client exists.
            throw new ProtocolException(6, "no challenge client");
        }
        return this.client.config(command);
    }

    public void setEnabled(boolean oobContinue) {
        if (this.client != null) {
            this.client.setOobContinue(oobContinue);
        }
    }

    public String getDeviceId() {
        // The getter names do not match the content fields they read: this one returns the
        // issuerImage text.
        return this.client == null ? "" : this.client.content.issuerImage.text();
    }

    public String getAndroidId() {
        return this.client == null ? "" : this.client.content.schemeImage.text();
    }

    public String getHost() {
        return this.client == null ? "" : this.client.content.oobText.text();
    }

    public String getStatus() {
        return this.client == null ? "" : this.client.content.whitelistText.text();
    }

    public String getVersion() {
        return this.client == null ? "" : this.client.content.whyLabel.text();
    }

    public String getError() {
        return this.client == null ? "" : this.client.content.expandableLabel.text();
    }

    public String getSessionKey() {
        // Null until ensureConnected has run.
        return this.sessionId;
    }
}
