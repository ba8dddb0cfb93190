// Stand-in for androidx.appcompat.app.AppCompatActivity (served only as an AAR). Built over the
// platform android.app.Activity; the challenge screen uses only Activity's own members.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * No AppCompat theme check here, unlike AndroidX, which throws on other themes.
 */
public class AppCompatActivity extends Activity {
}
