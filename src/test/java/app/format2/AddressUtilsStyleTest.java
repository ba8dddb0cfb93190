/*
 * Applies customization objects to real Android widgets under Robolectric through AddressUtils,
 * then reads the resulting colours, sizes and backgrounds back from the views. Colour strings in
 * #RRGGBB form come back as opaque ARGB ints.
 */
package app.format2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alrovan.ipworks3ds.sdk.model.ItemDetails;
import com.alrovan.ipworks3ds.sdk.model.a;
import com.alrovan.ipworks3ds.sdk.model.d_2;
import com.alrovan.ipworks3ds.sdk.model.f_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AddressUtilsStyleTest {
    /**
     * JUnit builds a new test instance for each method, so each test styles views of its own fresh
     * activity.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void buttonCustomizationStylesButton() {
        f_2 customization = new f_2();
        a submit = new a();
        submit.value = "#FF0000";
        submit.count = 18;
        submit.cornerRadius = 8;
        submit.height = 120;
        customization.buttons.put(f_2.a.SUBMIT, submit);
        Button button = new Button(activity);
        AddressUtils.styleButton(customization.b(f_2.a.SUBMIT), button);
        assertEquals(0xFFFF0000, button.getCurrentTextColor());
        // getTextSize is in pixels; dividing by scaledDensity recovers the 18 that was given, so
        // count is applied in sp units.
        assertEquals(18f, button.getTextSize() / activity.getResources().getDisplayMetrics().scaledDensity, 0.01f);
        assertTrue(button.getBackground() instanceof GradientDrawable);
        // The corner radius is compared unscaled, so cornerRadius 8 is set as 8 pixels.
        assertEquals(8f, ((GradientDrawable) button.getBackground()).getCornerRadius(), 0f);
        assertEquals(120, button.getMinHeight());
        // No customization for a button type leaves the button as it is.
        AddressUtils.styleButton(customization.b(f_2.a.RESEND), button);
    }

    @Test
    public void labelUsesPerTypeValuesElseHeaderOrCommonOnes() {
        ItemDetails labels = new f_2().d();
        labels.value = "#00FF00";
        labels.name = "#0000FF";
        labels.hints = new HashMap<>();
        labels.hints.put(f_2.b.WHY_INFO, "#123456");
        labels.labels = new HashMap<>();
        labels.labels.put(f_2.b.WHY_INFO, "#654321");
        TextView header = new TextView(activity);
        TextView why = new TextView(activity);
        TextView info = new TextView(activity);
        // As the asserts show, INFO_HEADER takes name, WHY_INFO takes its hints entry as text
        // colour and its labels entry as background, and INFO_TEXT has no entries and falls back
        // to value.
        AddressUtils.styleLabel(labels, header, f_2.b.INFO_HEADER);
        AddressUtils.styleLabel(labels, why, f_2.b.WHY_INFO);
        AddressUtils.styleLabel(labels, info, f_2.b.INFO_TEXT);
        assertEquals(0xFF0000FF, header.getCurrentTextColor());
        assertEquals(0xFF123456, why.getCurrentTextColor());
        assertEquals(0xFF654321, ((android.graphics.drawable.ColorDrawable) why.getBackground()).getColor());
        assertEquals(0xFF00FF00, info.getCurrentTextColor());
    }

    @Test
    public void textBoxGetsBorderShapeAndTextColour() {
        d_2 box = new d_2();
        box.borderWidth = 3;
        box.value = "#112233";
        EditText text = new EditText(activity);
        AddressUtils.styleEditText(box, text);
        assertTrue(text.getBackground() instanceof GradientDrawable);
        assertEquals(0xFF112233, text.getCurrentTextColor());
        // A colour name instead of a #-prefixed hex string yields null rather than an exception.
        assertNull(AddressUtils.parseColorOrNull("red"));
    }
}
