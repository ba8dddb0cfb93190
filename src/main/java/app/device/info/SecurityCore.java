/*
 * Singleton that drives the SDK lifecycle. initialize builds the settings, a ProtocolSession and
 * the device-check results; fetchToken and startChallenge use that session; release tears it down
 * so initialize can run again. getSession, fetchToken, startChallenge and release call
 * ensureInitialized first. Check results flow two ways: known check names go to the listener
 * through reportFlag, and every check also becomes a BaseSession that startChallenge loads into
 * the client.
 */
package app.device.info;

import android.content.Context;
import android.os.Looper;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import licensing.BaseSession;
import licensing.ChallengeRequest;
import licensing.LicenseSessionHelper;
import licensing.ProtocolException;
import protocol.SessionList;

public class SecurityCore implements SecurityApi {

    /**
     * IntegrityGuard reads its context from this shared instance and reports through it, so it
     * must be initialized before applyChecks runs.
     */
    public static final SecurityCore INSTANCE = new SecurityCore();
    public static final Charset UTF8 = StandardCharsets.UTF_8;

    public static final String TAG_SECONDARY = app.device.StringDecoder.decodeSlice(0, 7, 116);
    public static final String TAG_PRIMARY = app.device.StringDecoder.decodeSlice(7, 10, 113);
    public static final String TAG_TERTIARY = app.device.StringDecoder.decodeSlice(17, 8, 35);

    public ProtocolSession getSession() {
        ensureInitialized();
        return this.session;
    }

    @Override
    public void initialize(Context context, com.alrovan.ipworks3ds.sdk.e_2 options, String directoryServerId,
                           com.alrovan.ipworks3ds.sdk.model.f_2 keyListener, com.alrovan.ipworks3ds.sdk.d_2 reporter,
                           com.alrovan.ipworks3ds.sdk.k_2 listener) {
        // A second initialize without a release throws before the arguments are checked.
        if (this.initialized) {
            throw new com.alrovan.ipworks3ds.sdk.error.UnspecifiedSdkException();
        } else if (options == null) {
            throw new com.alrovan.ipworks3ds.sdk.error.ValidationException(app.device.StringDecoder.decodeSlice(25, 35, 0));
        } else if (context == null) {
            throw new com.alrovan.ipworks3ds.sdk.error.ValidationException(app.device.StringDecoder.decodeSlice(60, 37, 114));
        }
        // Fields are assigned before the later steps, so a failure further down leaves them set
        // while initialized stays false.
        this.context = context;
        this.listener = listener;
        this.config = new ChallengeSettings(options);
        this.customization = keyListener;
        this.session = new ProtocolSession(context, reporter, this.config);

        CheckFactory checkFactory = CheckFactory.create(context, this.config);
        this.checks = checkFactory.checks;
        List<com.alrovan.ipworks3ds.sdk.m_2> checks = this.checks;
        if (checks != null) {
            // Known names map to severity and threat: CHECK_NAME_1 gives high/root, CHECK_NAME_2
            // high/tampered, CHECK_NAME_3 high/emulator and CHECK_NAME_4 medium/debug enabled.
            // Other names are not reported here.
            for (int i = 0, sz = checks.size(); i < sz; i++) {
                String name = checks.get(i).a();
                if (CheckFactory.CHECK_NAME_1.equals(name)) {
                    INSTANCE.reportFlag(3, 1);
                } else if (CheckFactory.CHECK_NAME_2.equals(name)) {
                    INSTANCE.reportFlag(3, 2);
                } else if (CheckFactory.CHECK_NAME_3.equals(name)) {
                    INSTANCE.reportFlag(3, 5);
                } else if (CheckFactory.CHECK_NAME_4.equals(name)) {
                    INSTANCE.reportFlag(2, 7);
                }
            }
        }
        ProtocolSession session = this.session;
        List<com.alrovan.ipworks3ds.sdk.m_2> securityChecks = this.checks;

        ProtocolSession sessionRef = session;
        // The connection must exist before the collector is built, because one of its constructor
        // arguments reads the client's token.
        session.ensureConnected();

        DeviceInfoCollector infoCollector = new DeviceInfoCollector(context, sessionRef.config,
                sessionRef.sessionId, sessionRef.client.getToken());
        List<BaseSession> baseListeners = new ArrayList<>();
        if (infoCollector.context == null) {
            throw new com.alrovan.ipworks3ds.sdk.error.ValidationException(app.device.StringDecoder.decodeHead(0, 26, 79));
        }
        // Lowercased parameter keys are built only once, and only when the collector has a config;
        // with no config they stay null.
        if (infoCollector.lowercaseKeys == null) {
            ChallengeSettings collectorConfig = infoCollector.config;
            if (collectorConfig != null) {
                List<String> keys = collectorConfig.parameterKeys;
                infoCollector.lowercaseKeys = new ArrayList<>();
                for (String key : keys) {
                    infoCollector.lowercaseKeys.add(key.toLowerCase());
                }
            }
        }
        // Device info is collected first, so the check entries come after it in the list.
        infoCollector.collectDeviceInfo(baseListeners);
        if (securityChecks != null) {
            for (com.alrovan.ipworks3ds.sdk.m_2 item : securityChecks) {
                baseListeners.add(new BaseSession(item.a(), null, 2, 3));
            }
        }
        // Stored on the session so startChallenge can load the list into the client's sessions.
        sessionRef.listeners = baseListeners;
        // With useCache set, a process-wide handler is installed that chains to any handler that
        // was set before.
        if (this.config.useCache) {
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    // The log text is a fixed prefix, the exception's localized message, a fixed
                    // separator, then every stack frame, each followed by a newline.
                    String exmessage = app.device.StringDecoder.decodeSlice(97, 26, 28) +
                            ex.getLocalizedMessage() + app.device.StringDecoder.decodeSlice(123, 14, 50);
                    StackTraceElement[] traces = ex.getStackTrace();
                    for (int i = 0; i < traces.length; i++) {
                        exmessage = new StringBuilder(exmessage).append(traces[i].toString()).append("\n").toString();
                    }
                    logError(exmessage);
                    if (previous != null) {
                        previous.uncaughtException(thread, ex);
                    }
                    // The handler runs on the crashing thread, so it exits with status 2 only when
                    // the main thread crashed and the previous handler returned.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        System.exit(2);
                    }
                }
            });
        }
        // Set last, so only a fully completed initialize enables the other entry points.
        this.initialized = true;
    }

    @Override
    public void release(Context context) {
        ensureInitialized();

        // The image cache and check results are dropped first. this.session stays set, so the log
        // helpers keep forwarding to it after release.
        ChallengeActivity.imageCache.clear();
        this.customization = null;
        this.checks = null;

        ProtocolSession session = this.session;
        ChallengeRequest challengeRequest = session.client;
        if (challengeRequest != null) {
            // A ProtocolException from the closing command is ignored, so the rest of the teardown
            // still runs.
            try {
                challengeRequest.sendCommand(app.device.StringDecoder.decodeTail(152, 19, 37));
            } catch (ProtocolException expected) {
            }
        }
        session.close();
        List<BaseSession> listeners = session.listeners;
        if (listeners != null) {
            // Each stored entry's resources are released before the list is cleared and dropped.
            for (int i = 0, sz = listeners.size(); i < sz; i++) {
                LicenseSessionHelper.releaseResources(session.listeners.get(i));
            }
            session.listeners.clear();
            session.listeners = null;
        }
        session.converter = null;
        session.config = null;
        session.sessionId = null;
        session.context = null;
        this.initialized = false;
        this.context = null;
    }

    @Override
    public com.alrovan.ipworks3ds.sdk.l_2 startChallenge(String serverTransactionID, String acsTransactionID) {
        ensureInitialized();
        // All integrity checks run before any challenge starts; a positive emulator, debugger or
        // hook result blocks here while ProcessKiller ends the app.
        IntegrityGuard.applyChecks(-1);

        ProtocolSession session = this.session;
        session.ensureConnected();
        try {
            session.client.reset();
            List<BaseSession> listeners = session.listeners;
            // The client's sessions are replaced only when stored entries exist; an empty or null
            // list leaves them as reset left them.
            if (listeners != null && listeners.size() > 0) {
                SessionList sessions = session.client.getSessions();
                sessions.clear();
                sessions.addAll(session.listeners);
            }
            session.client.setSessionId(session.sessionId);
        } catch (ProtocolException error) {
            // Protocol failures from reset, loading the sessions or setSessionId are rethrown as
            // WrappedCheckException.
            throw new WrappedCheckException(error);
        }
        return new ChallengeHandler(serverTransactionID, acsTransactionID);
    }

    @Override
    public String fetchToken() {
        ensureInitialized();

        ProtocolSession session = this.session;
        session.ensureConnected();
        // Returns the client's token only after ensureConnected has run.
        return session.client.getToken();
    }

    // type: 1 low, 2 medium, otherwise high; errorCode: 1 root, 2 tampered, 3 untrusted store,
    // 4 hook, 5 emulator, 6 debugging, otherwise debug enabled
    public void reportFlag(int type, int errorCode) {
        // Without a listener nothing is reported. Example: reportFlag(2, 6) gives MEDIUM and
        // DEBUGGING, while reportFlag(3, 2) gives HIGH and keeps the default TAMPERED.
        if (this.listener != null) {
            com.alrovan.ipworks3ds.sdk.k_2.b severity = com.alrovan.ipworks3ds.sdk.k_2.b.HIGH;
            switch(type) {
                case 1:
                    severity = com.alrovan.ipworks3ds.sdk.k_2.b.LOW;
                    break;
                case 2:
                    severity = com.alrovan.ipworks3ds.sdk.k_2.b.MEDIUM;
                    break;
            }

            com.alrovan.ipworks3ds.sdk.k_2.a threatType = com.alrovan.ipworks3ds.sdk.k_2.a.TAMPERED;
            switch (errorCode) {
                case 1:
                    threatType = com.alrovan.ipworks3ds.sdk.k_2.a.ROOT;
                    break;
                case 2:
                    break;
                case 3:
                    threatType = com.alrovan.ipworks3ds.sdk.k_2.a.INSTALLED_FROM_UNTRUSTED_STORE;
                    break;
                case 4:
                    threatType = com.alrovan.ipworks3ds.sdk.k_2.a.HOOK;
                    break;
                case 5:
                    threatType = com.alrovan.ipworks3ds.sdk.k_2.a.EMULATOR;
                    break;
                case 6:
                    threatType = com.alrovan.ipworks3ds.sdk.k_2.a.DEBUGGING;
                    break;
                default:
                    threatType = com.alrovan.ipworks3ds.sdk.k_2.a.DEBUG_ENABLED;
            }
            this.listener.a(severity, threatType);
        }
    }

    /**
     * logInfo and logError both log at level 1 and differ only in tag; logWarning uses level 2.
     * All three do nothing while session is null.
     */
    public void logInfo(String message) {
        if (this.session != null) {
            this.session.log(1, message, TAG_PRIMARY);
        }
    }

    public void logError(String message) {
        if (this.session != null) {
            this.session.log(1, message, TAG_TERTIARY);
        }
    }

    public void logWarning(String message) {
        if (this.session != null) {
            this.session.log(2, message, TAG_SECONDARY);
        }
    }

    /**
     * Created on first use and then reused for every later reportException call.
     */
    public CallbackForwarder getLogger() {
        if (this.logger == null) {
            this.logger = new CallbackForwarder(null);
        }
        return this.logger;
    }

    public void reportException(ProtocolException error) {
        // The numeric code becomes its decimal text, so 42 becomes "42", and is paired with the
        // exception message.
        final String errorCode = new StringBuilder("").append(error.code).toString();
        final String errorText = error.getMessage();
        ErrorDetails txt = new ErrorDetails(errorCode, errorText);
        getLogger().onError(txt);
    }

    //region  --Members--

    public Context context;
    public List<com.alrovan.ipworks3ds.sdk.m_2> checks;
    public ProtocolSession session;
    public com.alrovan.ipworks3ds.sdk.model.f_2 customization;
    public CallbackForwarder logger;
    public com.alrovan.ipworks3ds.sdk.k_2 listener;
    public ChallengeSettings config;
    public boolean initialized = false;

    //endregion

    //region  --Lifecycle--

    public final void ensureInitialized() {
        // Throws SdkException while initialized is false, that is, before initialize completes or
        // after release.
        if (!this.initialized) {
            throw new com.alrovan.ipworks3ds.sdk.error.SdkException(app.device.StringDecoder.decodeSlice(137, 31, 112));
        }
    }

    //endregion
}
