/*
 * Checks the text describeConfiguration builds: an SDK version heading, a blank line and a
 * configuration heading, then one version line indented by two spaces for each library found, with
 * no line for a library that is absent.
 */
package app.payment.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryInfoTest {

    @Test
    public void listsTheSdkVersionAndTheLibrariesPresent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String text = LibraryInfo.describeConfiguration(activity);
        assertTrue(text.startsWith("SDK version: 1.0\n\nLibraries configuration:\n"));
        assertTrue(text.contains("\n  Alipay version: stand-in\n  card.io version: stand-in\n"));
        assertFalse(text.contains("Klarna"));
    }
}
