/*
 * Checks that ImageMap.fromJson keeps one image per key and that the map survives a Parcel round
 * trip unchanged, as judged by ImageMap.equals.
 */
package app.data;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageMapTest {

    @Test
    public void fromJsonTakesWidestPngAndSurvivesParcel() throws Exception {
        // Widths arrive as strings. For visa the SVG is widest at 512 but is skipped, and of the
        // two PNGs 128 beats 32; amex has no PNG at all.
        JSONObject json = new JSONObject("{\"visa\":["
                + "{\"type\":\"PNG\",\"width\":\"32\",\"url\":\"https://127.0.0.1/v32.png\"},"
                + "{\"type\":\"SVG\",\"width\":\"512\",\"url\":\"https://127.0.0.1/v.svg\"},"
                + "{\"type\":\"PNG\",\"width\":\"128\",\"url\":\"https://127.0.0.1/v128.png\"}],"
                + "\"amex\":[{\"type\":\"SVG\",\"width\":\"64\",\"url\":\"https://127.0.0.1/a.svg\"}]}");
        ImageMap map = ImageMap.fromJson(json);
        assertEquals("https://127.0.0.1/v128.png", map.getImages().get("visa").getUrl());
        // A key with no PNG entry still maps to an image, but that image's URL is the empty
        // string.
        assertEquals("", map.getImages().get("amex").getUrl());

        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // The rewind is needed because writing leaves the position at the end, so reading would
        // otherwise start past the data.
        parcel.setDataPosition(0);
        assertEquals(map, ImageMap.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }
}
