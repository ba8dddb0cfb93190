/*
 * Names each optional payment library by a display name and one marker class, and tells at run
 * time whether that library is present. isAvailable asks this enum's class loader for the marker
 * class on every call. Nothing is cached, so a library counts as present exactly when that one
 * class can be loaded at the moment of the call.
 */
package app.payment.util;

/**
 * The optional payment libraries, each found by one of its classes on the class path.
 */
public enum PaymentLibrary {
    GOOGLE_PLAY_SERVICES_WALLET("Google Play Services Wallet", "com.google.android.gms.wallet.Wallet"),
    GOOGLE_PLAY_SERVICES_BASE("Google Play Services Base", "com.google.android.gms.common.GoogleApiAvailability"),
    ALIPAY("Alipay", "com.alipay.sdk.app.PayTask"),
    CARD_IO("card.io", "io.card.payment.CardIOActivity"),
    IOVATION("Iovation", "com.iovation.mobile.android.FraudForceManager"),
    THREEDS_IPWORKS("3-D Secure", "app.device.info.SecurityCore"),
    KLARNA("Klarna", "com.klarna.mobile.sdk.api.payments.KlarnaPaymentView");

    private final String name;
    private final String className;

    PaymentLibrary(String name, String className) {
        this.name = name;
        this.className = className;
    }

    public String getName() {
        return name;
    }

    // Looks the class up without initialising it.
    public boolean isAvailable() {
        try {
            Class.forName(className, false, PaymentLibrary.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            // Only a missing class reads as absent; any other error from the lookup goes on to the
            // caller.
            return false;
        }
    }
}
