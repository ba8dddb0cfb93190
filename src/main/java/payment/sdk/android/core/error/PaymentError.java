/*
 * Carries an error message between Android components as a Parcelable. The private constructor
 * must read fields in the order writeToParcel writes them. With the single message that order is
 * trivial, but any new field must be added at the same position in both.
 */
package payment.sdk.android.core.error;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An error of a payment, with its message.
 */
public class PaymentError implements Parcelable {

    private final String message;

    public PaymentError(String message) {
        this.message = message;
    }

    private PaymentError(Parcel parcel) {
        message = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(message);
    }

    /**
     * The platform looks this field up by name to rebuild instances, so it must stay public,
     * static and named CREATOR.
     */
    public static final Creator<PaymentError> CREATOR = new Creator<PaymentError>() {
        @Override
        public PaymentError createFromParcel(Parcel parcel) {
            return new PaymentError(parcel);
        }

        @Override
        public PaymentError[] newArray(int size) {
            return new PaymentError[size];
        }
    };
}
