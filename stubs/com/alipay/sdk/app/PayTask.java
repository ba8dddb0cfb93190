// Stand-in for the Alipay SDK's PayTask (an outside payment service, not rebuilt here): only the
// members this project calls. It takes no payment.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public String getVersion() {
        // Fixed text, not the real SDK's version.
        return "stand-in";
    }
}
