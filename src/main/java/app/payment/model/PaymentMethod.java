/*
 * Holds a payment method: an id and payment brand plus a single Card, BankAccount or
 * VirtualAccount. Each public constructor sets only one of the three, so the other two stay null.
 * fromJson looks for "card", "bankAccount" and then "virtualAccount", and hands the nested object
 * to that model's fromJson. The Parcel form writes all three nested slots in a fixed order,
 * including the null ones, and the Parcel constructor reads them back in the same order. The copy
 * path builds new nested instances through their copy constructors.
 */
package app.payment.model;

import android.os.Parcel;
import android.os.Parcelable;

import static app.payment.util.EqualityUtil.isEqual;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payment method with its card, bank account or virtual account.
 */
public class PaymentMethod implements Parcelable, Cloneable {

    public static final Creator<PaymentMethod> CREATOR = new Creator<PaymentMethod>() {
        @Override
        public PaymentMethod createFromParcel(final Parcel source) {
            return new PaymentMethod(source);
        }

        @Override
        public PaymentMethod[] newArray(final int size) {
            return new PaymentMethod[size];
        }
    };

    /**
     * id and paymentBrand are final; the three account fields are assigned only in constructors.
     */
    private final String id;
    private final String paymentBrand;
    private Card card;
    private BankAccount bankAccount;
    private VirtualAccount virtualAccount;

    /**
     * The slots are read in the order writeToParcel writes them. Each readParcelable gets the
     * class loader of its own type so it can find that type's CREATOR, and a slot written as null
     * comes back null.
     */
    private PaymentMethod(final Parcel source) {
        this.id = source.readString();
        this.paymentBrand = source.readString();
        this.card = source.readParcelable(Card.class.getClassLoader());
        this.bankAccount = source.readParcelable(BankAccount.class.getClassLoader());
        this.virtualAccount = source.readParcelable(VirtualAccount.class.getClassLoader());
    }

    /**
     * Creates new PaymentMethod object from existing PaymentMethod
     *
     * @param other {@link PaymentMethod}
     */
    private PaymentMethod(final PaymentMethod other) {

        // Nulls are kept as null, and each non-null account becomes a fresh instance from its copy
        // constructor, so the copy shares no nested model object with its source.
        this.id = other.getId();
        this.paymentBrand = other.getPaymentBrand();
        this.card = other.getCard() != null ? new Card(other.getCard()) : null;
        this.bankAccount = other.getBankAccount() != null ? new BankAccount(other.getBankAccount()) : null;
        this.virtualAccount = other.getVirtualAccount() != null ? new VirtualAccount(other.getVirtualAccount()) : null;
    }

    /**
     * Constructs PaymentMethod object with a bank account.
     *
     * @param id            a paymentMethod unique identifier
     * @param paymentBrand  payment brand
     * @param bankAccount   {@link BankAccount}
     */
    public PaymentMethod(final String id,
                         final String paymentBrand,
                         final BankAccount bankAccount) {

        // Leaves card and virtualAccount null; the other two public constructors leave the
        // remaining two slots null in the same way.
        this.id = id;
        this.paymentBrand = paymentBrand;
        this.bankAccount = bankAccount;
    }

    /**
     * Constructs PaymentMethod object with a card.
     *
     * @param id            a paymentMethod unique identifier
     * @param paymentBrand  payment brand
     * @param card          {@link Card}
     */
    public PaymentMethod(final String id,
                         final String paymentBrand,
                         final Card card) {

        this.id = id;
        this.paymentBrand = paymentBrand;
        this.card = card;
    }

    /**
     * Constructs PaymentMethod object with a virtual account.
     *
     * @param id            a paymentMethod unique identifier
     * @param paymentBrand  payment brand
     * @param virtualAccount {@link VirtualAccount}
     */
    public PaymentMethod(String id, String paymentBrand, VirtualAccount virtualAccount) {
        this.id = id;
        this.paymentBrand = paymentBrand;
        this.virtualAccount = virtualAccount;
    }

    public static PaymentMethod fromJson(final JSONObject json) throws JSONException{
        // org.json getString throws JSONException when "id" or "paymentBrand" is absent, so
        // fromJson fails before it checks any account kind.
        String id = json.getString("id");
        String paymentBrand = json.getString("paymentBrand");

        // The order of checks sets priority: when the JSON has both "card" and "bankAccount", only
        // the card is parsed and the bank account is ignored.
        if (json.has("card")) {
            Card card = Card.fromJson(json.getJSONObject("card"));
            return new PaymentMethod(id, paymentBrand, card);
        }

        if (json.has("bankAccount")) {
            BankAccount bankAccount = BankAccount.fromJson(json.getJSONObject("bankAccount"));
            return new PaymentMethod(id, paymentBrand, bankAccount);
        }

        if (json.has("virtualAccount")) {
            VirtualAccount virtualAccount = VirtualAccount.fromJson(json.getJSONObject("virtualAccount"));
            return new PaymentMethod(id, paymentBrand, virtualAccount);
        }

        // none of the known account types is present
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        } else if (object == null || PaymentMethod.class != object.getClass()) {
            return false;
        } else {
            final PaymentMethod other = (PaymentMethod) object;
            return isEqual(id, other.id)
                    && isEqual(paymentBrand, other.paymentBrand)
                    && isEqual(card, other.card)
                    && isEqual(bankAccount, other.bankAccount)
                    && isEqual(virtualAccount, other.virtualAccount);
        }
    }

    @Override
    public int hashCode() {

        // id and paymentBrand are hashed directly, and each null account slot adds 0. For example
        // id "a" (97), brand "b" (98) and a card hashing to 5 give 3105, then 96260, then 2984060
        // and 92505860 after the two null slots.
        int result = id.hashCode();
        result = 31 * result + paymentBrand.hashCode();
        result = 31 * result + (card != null ? card.hashCode() : 0);
        result = 31 * result + (bankAccount != null ? bankAccount.hashCode() : 0);
        result = 31 * result + (virtualAccount != null ? virtualAccount.hashCode() : 0);
        return result;
    }

    /**
     * Returns a deep copy of the argument passed in, not of the object the method is called on.
     */
    public PaymentMethod copy(final PaymentMethod paymentMethod) {
        return new PaymentMethod(paymentMethod);
    }

    public BankAccount getBankAccount() {
        return bankAccount;
    }

    public Card getCard() {
        return card;
    }

    public String getPaymentBrand() {
        return paymentBrand;
    }

    public String getId() {
        return id;
    }

    public VirtualAccount getVirtualAccount() {
        return virtualAccount;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The nested objects are written with the caller's flags, in the order the Parcel
        // constructor reads them.
        dest.writeString(id);
        dest.writeString(paymentBrand);
        dest.writeParcelable(card, flags);
        dest.writeParcelable(bankAccount, flags);
        dest.writeParcelable(virtualAccount, flags);
    }
}
