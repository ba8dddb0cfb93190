/*
 * Turns configuration JSON into card and brand data. parseCards builds PaymentMethod arrays from a
 * keyed JSON array, and copyCards clones such arrays element by element. getThreeDs2Brands reads
 * boolean "<brand>ThreeDV2" flags and widens each enabled brand to its family through
 * expandBrands. getMsdkFlow maps an optional "msdkFlow" string to a MsdkFlow value; all methods
 * are static and share no state.
 */
package app.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.flow.MsdkFlow;
import app.payment.model.PaymentMethod;
import app.payment.util.JsonUtil;

class CardBrandHelper {

    /**
     * Matching is exact and case-sensitive, so callers must pass upper-case names, and a null
     * brand throws on the equals call.
     */
    private static boolean isVisaFamily(String cardBrand) {
        return (cardBrand.equals("VISA")
                || cardBrand.equals("VISADEBIT")
                || cardBrand.equals("VISAELECTRON")
                || cardBrand.equals("VPAY"));
    }

    private static boolean isMastercardFamily(String cardBrand) {
        return (cardBrand.equals("MASTER")
                || cardBrand.equals("MAESTRO")
                || cardBrand.equals("MASTERDEBIT"));
    }

    private static boolean isDiscoverFamily(String cardBrand) {
        return (cardBrand.equals("DINERS")
                || cardBrand.equals("DISCOVER"));
    }

    /**
     * Returns the given brand first, then the other members of its family if it has one: "MASTER"
     * yields [MASTER, MAESTRO, MASTERDEBIT], "DINERS" yields [DINERS, DISCOVER], and a brand in no
     * family such as "OTHER" yields just [OTHER].
     */
    private static List<String> expandBrands(String cardBrand) {
        List<String> cardBrandFamilyBrands = new ArrayList<>();

        cardBrandFamilyBrands.add(cardBrand);
        if (isVisaFamily(cardBrand)) {
            cardBrandFamilyBrands.addAll(Arrays.asList("VISADEBIT", "VISAELECTRON", "VPAY"));
        } else if (isMastercardFamily(cardBrand)) {
            cardBrandFamilyBrands.addAll(Arrays.asList("MAESTRO", "MASTERDEBIT"));
        } else if (isDiscoverFamily(cardBrand)) {
            cardBrandFamilyBrands.add("DISCOVER");
        }
        return cardBrandFamilyBrands;
    }

    /**
     * Returns null rather than an empty array both when cardsKey is absent and when no element
     * produces a PaymentMethod; elements for which PaymentMethod.fromJson returns null are
     * skipped, and a non-object element makes getJSONObject throw.
     */
    static PaymentMethod[] parseCards(JSONObject jsonObject, String cardsKey) throws JSONException {
        List<PaymentMethod> paymentMethodArrayList = new ArrayList<>();
        if (jsonObject.has(cardsKey)) {
            JSONArray jsonCardsArray = jsonObject.getJSONArray(cardsKey);
            for (int i = 0; i < jsonCardsArray.length(); ++i) {
                PaymentMethod paymentMethod = PaymentMethod.fromJson(jsonCardsArray.getJSONObject(i));
                if (paymentMethod != null) {
                    paymentMethodArrayList.add(paymentMethod);
                }
            }
        }
        return paymentMethodArrayList.isEmpty() ? null : paymentMethodArrayList.toArray(new PaymentMethod[0]);
    }

    /**
     * A null input gives null; otherwise every element must be non-null because its own copy
     * method is called on it, and the result keeps the same length and order.
     */
    static PaymentMethod[] copyCards(PaymentMethod[] cards) {

        if (cards == null) {
            return null;
        }

        PaymentMethod[] cardsCopy = new PaymentMethod[cards.length];
        for (int i = 0; i < cardsCopy.length; i++) {
            cardsCopy[i] = cards[i].copy(cards[i]);
        }
        return cardsCopy;
    }

    // Keys look like "<brand>ThreeDV2"; enabled ones add their brand family.
    static String[] getThreeDs2Brands(JSONObject jsonObject) throws JSONException {
        List<String> threeDs2Brands = new ArrayList<>();
        List<String> jsonWalletBrands = new ArrayList<>();

        Iterator<String> objectWalletBrands = jsonObject.keys();
        String cardBrand;
        String brandName;
        while (objectWalletBrands.hasNext()) {
            brandName = objectWalletBrands.next();
            // Because contains is used, the brand is the text before the first "ThreeDV2": a true
            // "visaThreeDV2" gives "VISA", which expands to VISA, VISADEBIT, VISAELECTRON and
            // VPAY.
            if (brandName.contains("ThreeDV2") &&
                    JsonUtil.getBoolean(jsonObject, brandName)) {

                cardBrand = brandName.substring(0, brandName.indexOf("ThreeDV2")).toUpperCase();
                jsonWalletBrands.addAll(CardBrandHelper.expandBrands(cardBrand));
            }
        }
        threeDs2Brands.addAll(jsonWalletBrands);
        // Sorting makes the returned order independent of the JSON key iteration order.
        Collections.sort(threeDs2Brands);
        return threeDs2Brands.toArray(new String[0]);
    }

    /**
     * A missing key or any value other than "web" or "disabled" falls back to MsdkFlow.APP.
     */
    static MsdkFlow getMsdkFlow(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("msdkFlow")) {
            if (jsonObject.getString("msdkFlow").equals("web")) {
                return MsdkFlow.WEB;
            } else if (jsonObject.getString("msdkFlow").equals("disabled")) {
                return MsdkFlow.DISABLED;
            } else {
                return MsdkFlow.APP;
            }
        }
        return MsdkFlow.APP;
    }
}
