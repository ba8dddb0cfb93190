// Stand-in for card.io's CardIOActivity (card scanning, served only as an AAR): only the member
// this project calls.
package io.card.payment;

import android.app.Activity;

public class CardIOActivity extends Activity {
    public static String sdkVersion() {
        // Fixed text, not card.io's version.
        return "stand-in";
    }
}
