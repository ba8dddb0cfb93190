/*
 * JSONObject readers that return a default instead of throwing when a key is absent. A key that is
 * present but holds the wrong type still raises JSONException from the org.json getter.
 */
package app.payment.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
    public static String[] getStringArray(JSONObject jsonObject, String key)
            throws JSONException {
        String[] array = null;
        if (jsonObject.has(key)) {
            JSONArray jsonArray = jsonObject.getJSONArray(key);
            // An empty array also yields null, so callers cannot tell an empty list from a missing
            // key.
            if (jsonArray.length() > 0) {
                array = new String[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    array[i] = jsonArray.getString(i);
                }
            }
        }
        return array;
    }

    public static String getString(JSONObject jsonObject, String key) throws JSONException {
        String value = null;
        if (jsonObject.has(key)) {
            value = jsonObject.getString(key);
        }
        return value;
    }

    public static Boolean getBoolean(JSONObject jsonObject, String key) throws JSONException {
        // A missing key reads as false, never null, even though the return type is boxed.
        Boolean value = false;
        if (jsonObject.has(key)) {
            value = jsonObject.getBoolean(key);
        }
        return value;
    }
}
