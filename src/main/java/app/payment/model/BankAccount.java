/*
 * Holds an account holder name and IBAN, both immutable strings. An instance can be built
 * directly, copied, read from a JSON object with "holder" and "iban" keys, or written to and
 * rebuilt from an Android Parcel. writeToParcel and the Parcel constructor must use the same field
 * order. equals and hashCode use both fields, so two accounts with the same strings match as map
 * keys or set members.
 */
package app.payment.model;

import android.os.Parcel;
import android.os.Parcelable;

import static app.payment.util.EqualityUtil.isEqual;
import static app.payment.util.JsonUtil.getString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bank account details.
 */
public class BankAccount implements Parcelable, Cloneable {

    /**
     * readParcelable in PaymentMethod finds this CREATOR through BankAccount's class loader to
     * rebuild nested accounts.
     */
    public static final Creator<BankAccount> CREATOR = new Creator<BankAccount>() {
        @Override
        public BankAccount createFromParcel(final Parcel source) {
            return new BankAccount(source);
        }

        @Override
        public BankAccount[] newArray(final int size) {
            return new BankAccount[size];
        }
    };
    private final String iban;
    private final String holder;

    /**
     * Reads holder first, then iban, the same order writeToParcel writes them; if either side
     * changes order alone, the two values come back swapped.
     */
    private BankAccount(final Parcel source) {
        this.holder = source.readString();
        this.iban = source.readString();
    }

    /**
     * Creates new BankAccount object from existing bankAccount
     *
     * @param bankAccount {@link BankAccount}
     */
    BankAccount(final BankAccount bankAccount) {

        // PaymentMethod's copy constructor calls this one; String is immutable, so copying the
        // references is enough to give an independent account.
        this.holder = bankAccount.getHolder();
        this.iban = bankAccount.getIban();
    }

    /**
     * Constructs and bank account.
     *
     * @param holder bank account holder
     * @param iban   bank account number
     */
    public BankAccount(String holder, String iban) {

        this.holder = holder;
        this.iban = iban;
    }

    /**
     * Passes the "holder" and "iban" values to the public constructor; PaymentMethod.fromJson
     * calls this for its "bankAccount" object.
     */
    static BankAccount fromJson(final JSONObject bankAccountJSON) throws JSONException {
        final String holder = getString(bankAccountJSON, "holder");
        final String iban = getString(bankAccountJSON, "iban");
        return new BankAccount(holder, iban);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        } else if (object == null || BankAccount.class != object.getClass()) {
            return false;
        } else {
            final BankAccount bankAccount = (BankAccount) object;
            return isEqual(holder, bankAccount.holder)
                    && isEqual(iban, bankAccount.iban);
        }
    }

    @Override
    public int hashCode() {

        // Combines the two string hashes with the usual factor 31; for example holder "a" (97) and
        // iban "b" (98) give 31 * 97 + 98 = 3105.
        int result = holder.hashCode();
        result = 31 * result + iban.hashCode();
        return result;
    }

    public String getHolder() {
        return holder;
    }

    public String getIban() {
        return iban;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(holder);
        dest.writeString(iban);
    }
}
