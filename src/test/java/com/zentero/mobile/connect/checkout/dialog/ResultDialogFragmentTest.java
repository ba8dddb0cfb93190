/*
 * Shows a ResultDialogFragment in an activity and records every result bundle it posts under its
 * class name. It then checks what the OK button and the two send methods put into those bundles.
 */
package com.zentero.mobile.connect.checkout.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.alrovan.ipworks3ds.sdk.R;
import com.zentero.mobile.connect.provider.Transaction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import payment.sdk.android.core.error.PaymentError;

@RunWith(RobolectricTestRunner.class)
public class ResultDialogFragmentTest {
    private final List<Bundle> results = new ArrayList<>();
    private ResultDialogFragment fragment;

    @Before
    public void showFragment() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        fragment = new ResultDialogFragment(R.layout.result_dialog_fragment);
        // commitNow attaches the fragment synchronously, so its views, okButton among them, exist
        // when each test starts.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // The listener appends bundles in arrival order, so results.get(0) is the first bundle
        // sent.
        fragment.G().setFragmentResultListener(ResultDialogFragment.class.getName(),
                (key, result) -> results.add(result));
    }

    @Test
    public void okSendsAnEmptyResult() {
        fragment.okButton.performClick();
        assertEquals(1, results.size());
        // OK carries no keys at all.
        assertTrue(results.get(0).isEmpty());
    }

    @Test
    public void transactionAndErrorAreSent() {
        Transaction transaction = new Transaction("tx-1");
        PaymentError error = new PaymentError("declined");
        fragment.sendTransactionResult(transaction);
        fragment.sendPaymentError(transaction, error);
        // assertSame shows that the bundle holds the same objects that were sent, not copies.
        assertSame(transaction, results.get(0).getParcelable("TRANSACTION_RESULT_KEY"));
        // A result with only a transaction has no error entry.
        assertNull(results.get(0).getParcelable("PAYMENT_ERROR_RESULT_KEY"));
        assertSame(transaction, results.get(1).getParcelable("TRANSACTION_RESULT_KEY"));
        assertSame(error, results.get(1).getParcelable("PAYMENT_ERROR_RESULT_KEY"));
    }
}
