package com.zentero.mobile.connect.provider.result;

import android.os.Parcelable;

/**
 * A result that a payment provider hands to its {@code ResultCallback}.
 */
public interface ProviderResult extends Parcelable {
}
