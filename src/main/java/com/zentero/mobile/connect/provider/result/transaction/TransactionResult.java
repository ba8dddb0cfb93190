/*
 * Immutable, parcelable result of a transaction: a reference, a message and a status that is never
 * null, since a missing status becomes UNDEFINED. The status travels through a Parcel as its enum
 * name and is restored with valueOf, so writeToParcel and the private Parcel constructor must keep
 * the same field order. Equality and hashing cover all three fields.
 */
package com.zentero.mobile.connect.provider.result.transaction;

import android.os.Parcel;
import android.os.Parcelable;

import com.zentero.mobile.connect.provider.result.ProviderResult;

import java.util.Objects;

/**
 * The {@code TransactionResult} class holds a reference, a message and a {@link TransactionStatus}.
 */
public class TransactionResult implements ProviderResult {

    private final String reference;
    private final String message;
    private final TransactionStatus status;

    public TransactionResult(String reference, String message, TransactionStatus status) {
        this.reference = reference;
        this.message = message;
        this.status = status != null ? status : TransactionStatus.UNDEFINED;
    }

    @SuppressWarnings("ConstantConditions")
    private TransactionResult(Parcel parcel) {
        reference = parcel.readString();
        message = parcel.readString();
        // Reads fields in the exact order writeToParcel wrote them; a name with no matching
        // constant makes valueOf throw IllegalArgumentException.
        status = TransactionStatus.valueOf(parcel.readString());
    }

    @Override
    public boolean equals(Object other) {
        boolean equals = this == other;
        // Requires the exact same class, so an instance never equals a subclass instance even when
        // all fields match.
        if (!equals && other != null && TransactionResult.class == other.getClass()) {
            TransactionResult otherResult = (TransactionResult) other;
            equals = Objects.equals(reference, otherResult.reference)
                    && Objects.equals(message, otherResult.message)
                    && status == otherResult.status;
        }

        return equals;
    }

    @Override
    public int hashCode() {
        return Objects.hash(reference, message, status);
    }

    @Override
    public int describeContents() {
        // Zero, because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(reference);
        parcel.writeString(message);
        parcel.writeString(status.name());
    }

    /**
     * Creator for constructing the {@code TransactionResult} object from the {@code Parcel}.
     */
    public static final Creator<TransactionResult> CREATOR = new Creator<TransactionResult>() {

        @Override
        public TransactionResult createFromParcel(Parcel parcel) {
            return new TransactionResult(parcel);
        }

        @Override
        public TransactionResult[] newArray(int size) {
            return new TransactionResult[size];
        }
    };
}
