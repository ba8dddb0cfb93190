/*
 * Carries a transaction id between Android components as a Parcelable. writeToParcel and the
 * private constructor must write and read fields in the same order. With only the id that order is
 * trivial, but any added field has to go at the same place in both.
 */
package com.zentero.mobile.connect.provider;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A payment transaction, handed back by the result screen.
 */
public class Transaction implements Parcelable {

    private final String id;

    public Transaction(String id) {
        this.id = id;
    }

    private Transaction(Parcel parcel) {
        id = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(id);
    }

    /**
     * The platform finds this field by the name CREATOR to rebuild instances, so it must stay
     * public, static and named this way.
     */
    public static final Creator<Transaction> CREATOR = new Creator<Transaction>() {
        @Override
        public Transaction createFromParcel(Parcel parcel) {
            return new Transaction(parcel);
        }

        @Override
        public Transaction[] newArray(int size) {
            return new Transaction[size];
        }
    };
}
