// Stand-in for androidx.fragment.app.FragmentManager's fragment-result calls: a result set under
// a request key goes to the listener registered under that key.
package androidx.fragment.app;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class FragmentManager {
    private final Map<String, FragmentResultListener> listeners = new HashMap<>();

    public void setFragmentResultListener(String requestKey, FragmentResultListener listener) {
        listeners.put(requestKey, listener);
    }

    // setFragmentResult(String, Bundle)
    public void g1(String requestKey, Bundle result) {
        FragmentResultListener listener = listeners.get(requestKey);
        // Unlike AndroidX, a result with no listener yet is dropped instead of kept for a later
        // one.
        if (listener != null) {
            listener.onFragmentResult(requestKey, result);
        }
    }
}
