/*
 * Builds a fixed set of device and session values, then appends the allowed ones to the caller's
 * list as BaseSession entries in a fixed order. The list is only appended to, never cleared.
 */
package app.device.info;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import licensing.BaseSession;

/**
 * Collects the device parameters sent with a challenge: those named in lowercaseKeys (all of them
 * when it is null).
 */
public class DeviceInfoCollector {
    public Context context;
    /**
     * The constructor leaves this null, so every value is sent until a caller sets it. Keys must
     * match the lowercase names exactly.
     */
    public List<String> lowercaseKeys;
    public ChallengeSettings config;
    public final String sessionId;
    public final String token;

    public DeviceInfoCollector(Context context, ChallengeSettings config, String sessionId, String token) {
        this.context = context;
        this.config = config;
        this.sessionId = sessionId;
        this.token = token;
    }

    public void collectDeviceInfo(List<BaseSession> out) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // LinkedHashMap keeps the order of the puts, so entries are appended in the order listed
        // below.
        Map<String, String> values = new LinkedHashMap<>();
        values.put("platform", "Android");
        values.put("model", Build.MODEL);
        values.put("manufacturer", Build.MANUFACTURER);
        values.put("osversion", Build.VERSION.RELEASE);
        values.put("sdkint", "" + Build.VERSION.SDK_INT);
        values.put("locale", Locale.getDefault().toString());
        values.put("timezone", TimeZone.getDefault().getID());
        // Pixel size as width x height, for example 1080x2340.
        values.put("screen", metrics.widthPixels + "x" + metrics.heightPixels);
        values.put("package", context.getPackageName());
        values.put("sessionid", sessionId);
        values.put("token", token);
        for (Map.Entry<String, String> value : values.entrySet()) {
            if (lowercaseKeys == null || lowercaseKeys.contains(value.getKey())) {
                // A null value, such as a null token, is sent as an empty string rather than
                // skipped.
                out.add(new BaseSession(value.getKey(), value.getValue() == null ? "" : value.getValue(), 1, 3));
            }
        }
    }
}
