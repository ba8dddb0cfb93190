/*
 * The SDK lifecycle: initialize takes the options, UI customization, log sink and a listener, and
 * startChallenge returns the transaction type that ChallengeHandler implements.
 */
package app.device.info;

import android.content.Context;

/**
 * The SDK's public entry: initialize, start a challenge transaction, fetch the SDK token, release.
 */
public interface SecurityApi {
    void initialize(Context context, com.alrovan.ipworks3ds.sdk.e_2 options, String directoryServerId,
                    com.alrovan.ipworks3ds.sdk.model.f_2 uiCustomization, com.alrovan.ipworks3ds.sdk.d_2 logSink,
                    com.alrovan.ipworks3ds.sdk.k_2 listener);

    void release(Context context);

    com.alrovan.ipworks3ds.sdk.l_2 startChallenge(String serverTransactionID, String acsTransactionID);

    String fetchToken();
}
