package com.zentero.mobile.connect.provider.callback;

import com.zentero.mobile.connect.provider.result.ProviderResult;

import payment.sdk.android.core.error.PaymentError;

/**
 * Callback that receives a result together with a payment error.
 */
@FunctionalInterface
public interface ResultCallback {

    /**
     * Result received callback method.
     *
     * @param result received result.
     * @param error  payment error.
     */
    void onResult(ProviderResult result, PaymentError error);
}
