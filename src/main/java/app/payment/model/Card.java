/*
 * Holds a card summary: holder name, last four digits, and expiry month and year, all kept as
 * strings. Like BankAccount, it can be built directly, copied, parsed from JSON or moved through a
 * Parcel. PaymentMethod uses fromJson and the copy constructor. The Parcel and copy constructors
 * are protected, so subclasses can reuse them. equals and hashCode cover all four fields.
 */
package app.payment.model;

import android.os.Parcel;
import android.os.Parcelable;

import static app.payment.util.EqualityUtil.isEqual;
import static app.payment.util.JsonUtil.getString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Card details.
 */
public class Card implements Parcelable, Cloneable {

    public static final Creator<Card> CREATOR = new Creator<Card>() {
        @Override
        public Card createFromParcel(final Parcel source) {
            return new Card(source);
        }

        @Override
        public Card[] newArray(final int size) {
            return new Card[size];
        }
    };
    private final String last4Digits;
    private final String expiryYear;
    private final String expiryMonth;
    private final String holder;

    /**
     * Reads holder, last4Digits, expiryMonth and expiryYear in the order writeToParcel writes
     * them; the order has to match exactly, since all four are plain strings and a mismatch would
     * go unnoticed.
     */
    protected Card(final Parcel source) {
        holder = source.readString();
        last4Digits = source.readString();
        expiryMonth = source.readString();
        expiryYear = source.readString();
    }

    /**
     * Creates new {@link Card} object from existing {@link Card}
     *
     * @param card {@link Card}
     */
    protected Card(final Card card) {
        // PaymentMethod's copy constructor calls this one; the copy shares only immutable String
        // references with the source.
        holder = card.getHolder();
        last4Digits = card.getLast4Digits();
        expiryMonth = card.getExpiryMonth();
        expiryYear = card.getExpiryYear();
    }

    /**
     * Constructs and instance of a card.
     *
     * @param holder      name on card
     * @param last4Digits last 4 digits of card
     * @param expiryMonth expiry month
     * @param expiryYear  expiry year
     */
    public Card(String holder, String last4Digits, String expiryMonth, String expiryYear) {

        this.holder = holder;
        this.last4Digits = last4Digits;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
    }

    /**
     * Each field comes from the JSON key of the same name, and the constructor receives them in
     * holder, digits, month, year order.
     */
    static Card fromJson(final JSONObject cardJSON) throws JSONException {
        String holder = getString(cardJSON, "holder");
        String last4Digits = getString(cardJSON, "last4Digits");
        String expiryMonth = getString(cardJSON, "expiryMonth");
        String expiryYear = getString(cardJSON, "expiryYear");
        return new Card(holder, last4Digits, expiryMonth, expiryYear);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        } else if (object == null || Card.class != object.getClass()) {
            return false;
        } else {
            final Card card = (Card) object;
            return isEqual(holder, card.holder)
                    && isEqual(last4Digits, card.last4Digits)
                    && isEqual(expiryMonth, card.expiryMonth)
                    && isEqual(expiryYear, card.expiryYear);
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields as equals, in a different order, so equal cards still get
        // equal hashes; a null holder adds 0. For example digits "1" (49), month "2" (50), year
        // "3" (51) and no holder give 49, then 1569, then 48690, then 1509390.
        int result = last4Digits.hashCode();
        result = 31 * result + expiryMonth.hashCode();
        result = 31 * result + expiryYear.hashCode();
        result = 31 * result + (holder != null ? holder.hashCode() : 0);
        return result;
    }

    public String getExpiryMonth() {
        return expiryMonth;
    }

    public String getExpiryYear() {
        return expiryYear;
    }

    public String getHolder() {
        return holder;
    }

    public String getLast4Digits() {
        return last4Digits;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The write order must stay in step with the Parcel constructor.
        dest.writeString(holder);
        dest.writeString(last4Digits);
        dest.writeString(expiryMonth);
        dest.writeString(expiryYear);
    }
}
