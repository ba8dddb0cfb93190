/*
 * Holds a virtual account as a holder name and an account id. It can be built directly, copied,
 * read from JSON with "holder" and "accountId" keys, or moved through a Parcel. PaymentMethod
 * parses it from its "virtualAccount" object and copies it through the copy constructor. equals
 * and hashCode both use the two fields.
 */
package app.payment.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.payment.util.JsonUtil;

import static app.payment.util.EqualityUtil.isEqual;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Virtual account details.
 */
public class VirtualAccount implements Parcelable, Cloneable {

    public static final Creator<VirtualAccount> CREATOR = new Creator<VirtualAccount>() {
        @Override
        public VirtualAccount createFromParcel(final Parcel source) {
            return new VirtualAccount(source);
        }

        @Override
        public VirtualAccount[] newArray(final int size) {
            return new VirtualAccount[size];
        }
    };

    private final String holder;
    private final String accountId;

    /**
     * Reads holder, then accountId, the same order writeToParcel writes them; swapping one side
     * alone would exchange the two strings.
     */
    public VirtualAccount(final Parcel source) {
        holder = source.readString();
        accountId = source.readString();
    }

    /**
     * Creates new VirtualAccount object from existing VirtualAccount
     *
     * @param other {@link VirtualAccount}
     */
    public VirtualAccount(final VirtualAccount other) {

        // Reads the other instance's fields directly rather than through getters; the strings are
        // immutable, so sharing them keeps the copy independent.
        this.holder = other.holder;
        this.accountId = other.accountId;
    }

    /**
     * Create a VirtualAccount.
     * @param holder name of account holder
     * @param accountId id of account
     */
    public VirtualAccount(String holder, String accountId) {

        this.holder = holder;
        this.accountId = accountId;
    }

    /**
     * The keys are read accountId first, but the constructor takes holder first, so the arguments
     * are passed in reverse order to the reads.
     */
    static VirtualAccount fromJson(JSONObject virtualAccountJSON) throws JSONException {
        String accountId = JsonUtil.getString(virtualAccountJSON, "accountId");
        String holder = JsonUtil.getString(virtualAccountJSON, "holder");
        return new VirtualAccount(holder, accountId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        } else if (object == null || VirtualAccount.class != object.getClass()) {
            return false;
        } else {
            final VirtualAccount virtualAccount = (VirtualAccount) object;
            return isEqual(accountId, virtualAccount.accountId)
                    && isEqual(holder, virtualAccount.holder);
        }
    }

    /**
     * Both accountId and holder are null-guarded here.
     */
    @Override
    public int hashCode() {

        // For example accountId null and holder "a" give 0, then 31 * 0 + 97 = 97.
        int result = accountId != null ? accountId.hashCode() : 0;
        result = 31 * result + (holder != null ? holder.hashCode() : 0);
        return result;
    }

    public String getAccountId() {
        return accountId;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The order must stay in step with the Parcel constructor.
        dest.writeString(holder);
        dest.writeString(accountId);
    }
}
