// Stand-in for androidx.fragment.app.Fragment (served only as an AAR). Built over the platform
// android.app.Fragment, with only the members this project calls, under the names it calls them.
package androidx.fragment.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment extends android.app.Fragment {
    private final int contentLayoutId;
    /**
     * G gives this fragment's own manager, never its host's, and never throws before attach,
     * unlike AndroidX's getParentFragmentManager.
     */
    private final FragmentManager resultManager = new FragmentManager();

    public Fragment() {
        this(0);
    }

    public Fragment(int contentLayoutId) {
        this.contentLayoutId = contentLayoutId;
    }

    // getParentFragmentManager()
    public FragmentManager G() {
        return resultManager;
    }

    // onResume()
    public void K0() {
    }

    // onCreate(Bundle)
    public void n0(Bundle savedInstanceState) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        n0(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return contentLayoutId != 0 ? inflater.inflate(contentLayoutId, container, false) : null;
    }

    @Override
    public void onResume() {
        super.onResume();
        K0();
    }
}
