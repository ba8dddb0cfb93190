/*
 * Re-exports three view ids of the package R as plain static fields for the result screen code.
 */
package payment.sdk.android.core;

import com.alrovan.ipworks3ds.sdk.R;

/**
 * The view ids of the payment result screen, handed on from R.
 */
public class ViewIds {
    public static final int statusText = R.id.statusText;
    public static final int cancelButton = R.id.cancelButton;
    public static final int okButton = R.id.okButton;
}
