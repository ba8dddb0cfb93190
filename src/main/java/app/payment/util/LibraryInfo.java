/*
 * Reports which optional payment libraries are present and builds a text summary of the SDK and
 * library configuration. The public flags are evaluated once when the class loads.
 * describeConfiguration queries each PaymentLibrary again and asks libraryVersion for a version
 * only where it knows how to get one.
 */
package app.payment.util;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;
import com.zentero.mobile.connect.provider.SdkInfo;

import io.card.payment.CardIOActivity;

public class LibraryInfo {
    /**
     * Computed once during class initialisation and not refreshed by this class afterwards.
     */
    public static boolean walletAvailable =
            PaymentLibrary.GOOGLE_PLAY_SERVICES_WALLET.isAvailable();
    public static boolean baseAvailable = PaymentLibrary.GOOGLE_PLAY_SERVICES_BASE.isAvailable();
    public static boolean alipayAvailable =
            PaymentLibrary.ALIPAY.isAvailable();
    public static boolean cardIoAvailable =
            PaymentLibrary.CARD_IO.isAvailable();
    public static boolean iovationAvailable =
            PaymentLibrary.IOVATION.isAvailable();
    public static boolean threedsAvailable =
            PaymentLibrary.THREEDS_IPWORKS.isAvailable();
    public static boolean klarnaAvailable =
            PaymentLibrary.KLARNA.isAvailable();

    private static String libraryVersion(PaymentLibrary library, Activity context) {
        String version = null;
        // Only ALIPAY and CARD_IO report a version; every other library, and any unavailable one,
        // yields null. The PayTask is built from the Activity passed in.
        if (library.isAvailable()) {
            switch (library) {
                case ALIPAY:
                    PayTask payTask = new PayTask(context);
                    version = payTask.getVersion();
                    break;
                case CARD_IO:
                    version = CardIOActivity.sdkVersion();
                    break;
            }
        }
        return version;
    }

    private static String formatLibrary(PaymentLibrary library, String version) {
        boolean isAvailable = library.isAvailable();
        // An unavailable library contributes an empty string; an available one gives an indented
        // line, e.g. "  NAME version: 1.0\n", or "  NAME\n" when the version is null.
        return isAvailable ? "  " + library.getName() +
                (version != null ? " version: " + version : "") + "\n" : "";
    }

    public static String describeConfiguration(Activity context) {
        StringBuilder result = new StringBuilder();
        // Output starts with "SDK version: " and the SDK version, then a blank line and a heading,
        // then one line per available library in enum declaration order.
        result.append("SDK version: ");
        result.append(SdkInfo.getVersion());
        result.append("\n\nLibraries configuration:\n");
        for (PaymentLibrary library : PaymentLibrary.values()) {
            result.append(formatLibrary(library, libraryVersion(library, context)));
        }
        return result.toString();
    }

}
