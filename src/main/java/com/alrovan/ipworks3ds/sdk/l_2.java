/*
 * One challenge run per call: the caller supplies the activity, the ACS address, the result
 * receiver and a timeout counted in minutes.
 */
package com.alrovan.ipworks3ds.sdk;

import android.app.Activity;

import app.device.info.ChallengeStatusReceiver;

/**
 * A challenge transaction, returned by startChallenge: a(...) runs the challenge against the ACS
 * at acsUrl, from the given activity, and reports the outcome to the receiver.
 */
public interface l_2 {
    void a(Activity activity, String acsUrl, ChallengeStatusReceiver receiver, int timeoutMinutes);
}
