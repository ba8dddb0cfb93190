/*
 * Fragment that reports the outcome of a screen as a Bundle passed to G().g1 under this class's
 * name. After onViewCreated binds the status text and buttons, a tap on the OK button sends an
 * empty Bundle. Subclasses can instead send a transaction under TRANSACTION_RESULT_KEY, optionally
 * with a payment error under PAYMENT_ERROR_RESULT_KEY. K0 asks accessibility services to announce
 * the current status text once views exist.
 */
package com.zentero.mobile.connect.checkout.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zentero.mobile.connect.provider.Transaction;

import payment.sdk.android.core.ViewIds;
import payment.sdk.android.core.error.PaymentError;

public class ResultDialogFragment extends Fragment {

    protected ImageButton okButton;
    protected ImageButton cancelButton;
    protected TextView statusText;

    public ResultDialogFragment() {
    }

    public ResultDialogFragment(int contentLayoutId) {
        super(contentLayoutId);
    }

    private void sendResult(Bundle result) {
        G().g1(ResultDialogFragment.class.getName(), result);
    }

    private void onButtonClick(View clickedButton) {
        sendEmptyResult();
    }

    protected void sendEmptyResult() {
        sendResult(new Bundle());
    }

    /**
     * Needs onViewCreated to have run first, since statusText is null until then.
     */
    protected void setStatusText(int resId) {
        statusText.setText(resId);
    }

    protected void sendTransactionResult(Transaction transactionResult) {
        Bundle result = new Bundle();
        result.putParcelable("TRANSACTION_RESULT_KEY", transactionResult);
        sendResult(result);
    }

    @Override
    public void K0() {
        super.K0();
        // statusText stays null until onViewCreated runs, so this check avoids a
        // NullPointerException when K0 comes before the views exist.
        if (statusText != null) {
            statusText.announceForAccessibility(statusText.getText());
        }
    }

    protected void sendPaymentError(Transaction transactionResult, PaymentError error) {
        Bundle result = new Bundle();
        result.putParcelable("TRANSACTION_RESULT_KEY", transactionResult);
        result.putParcelable("PAYMENT_ERROR_RESULT_KEY", error);
        sendResult(result);
    }

    @Override
    public void n0(Bundle savedInstanceState) {
        super.n0(savedInstanceState);
    }

    @Override
    public void onViewCreated(View contentView, Bundle savedInstanceState) {
        super.onViewCreated(contentView, savedInstanceState);

        statusText = contentView.findViewById(ViewIds.statusText);
        cancelButton = contentView.findViewById(ViewIds.cancelButton);
        okButton = contentView.findViewById(ViewIds.okButton);
        // The layout must contain the OK button id; otherwise findViewById returns null and this
        // line throws.
        okButton.setOnClickListener(this::onButtonClick);
    }
}
