// Stand-in for androidx.core.content.ContextCompat (served only as an AAR). Built over the
// platform Context, with only the member this project calls.
package androidx.core.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextCompat {
    public static Drawable getDrawable(Context context, int id) {
        // Calls Context.getDrawable directly, without AndroidX's fallback below API 21.
        return context.getDrawable(id);
    }
}
