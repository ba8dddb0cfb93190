/*
 * Parses payment method JSON with PaymentMethod.fromJson and compares the results by value. The
 * account object is chosen by which of the card, bankAccount or virtualAccount keys is present,
 * and the other account getters stay null.
 */
package app.payment.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentMethodTest {

    @Test
    public void eachAccountTypeIsReadFromJson() throws JSONException {
        PaymentMethod method = PaymentMethod.fromJson(new JSONObject(
                "{\"id\":\"pm1\",\"paymentBrand\":\"VISA\",\"card\":{\"holder\":\"Jane Roe\","
                        + "\"last4Digits\":\"1111\",\"expiryMonth\":\"07\",\"expiryYear\":\"2031\"}}"));
        assertEquals("pm1", method.getId());
        assertEquals("VISA", method.getPaymentBrand());
        // Card equality covers holder, last four digits, expiry month and expiry year, passed to
        // the constructor in that order.
        assertEquals(new Card("Jane Roe", "1111", "07", "2031"), method.getCard());
        assertNull(method.getBankAccount());
        assertEquals(new BankAccount("Jane Roe", "DE89370400440532013000"), PaymentMethod.fromJson(new JSONObject(
                "{\"id\":\"pm3\",\"paymentBrand\":\"SEPA\",\"bankAccount\":{\"holder\":\"Jane Roe\","
                        + "\"iban\":\"DE89370400440532013000\"}}")).getBankAccount());
        PaymentMethod virtual = PaymentMethod.fromJson(new JSONObject(
                "{\"id\":\"pm4\",\"paymentBrand\":\"PAYPAL\",\"virtualAccount\":{\"holder\":\"J\",\"accountId\":\"j@example.com\"}}"));
        // Equality of the whole method includes id, brand and account, so a parsed method matches
        // one built with the constructor.
        assertEquals(new PaymentMethod("pm4", "PAYPAL", new VirtualAccount("J", "j@example.com")), virtual);
    }

    @Test
    public void missingFieldsAreNullOrRefused() throws JSONException {
        PaymentMethod method = PaymentMethod.fromJson(new JSONObject(
                "{\"id\":\"pm2\",\"paymentBrand\":\"VISA\",\"card\":{\"last4Digits\":\"4242\"}}"));
        // A missing field inside an account object yields null rather than an error.
        assertNull(method.getCard().getHolder());
        assertEquals("4242", method.getCard().getLast4Digits());
        // A missing top-level id, by contrast, makes fromJson throw JSONException.
        assertThrows(JSONException.class, () -> PaymentMethod.fromJson(new JSONObject("{\"paymentBrand\":\"VISA\"}")));
        String noAccountId = "{\"id\":\"pm5\",\"paymentBrand\":\"PAYPAL\",\"virtualAccount\":{\"holder\":\"J\"}}";
        // Hashing an account with a null accountId must not throw and must give the same value for
        // two equal parses.
        assertEquals(PaymentMethod.fromJson(new JSONObject(noAccountId)).hashCode(),
                PaymentMethod.fromJson(new JSONObject(noAccountId)).hashCode());
    }
}
