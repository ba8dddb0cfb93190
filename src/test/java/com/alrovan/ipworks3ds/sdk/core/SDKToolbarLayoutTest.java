/*
 * Inflates layout i_2.b into an activity under Robolectric and checks the view tree it produces:
 * which ids exist, the widget class behind each, which container holds which view, and the
 * starting visibility of one view. It also checks that drawables g_2.a to g_2.c and strings j_2.a
 * and j_2.b resolve.
 */
package com.alrovan.ipworks3ds.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrovan.ipworks3ds.sdk.g_2;
import com.alrovan.ipworks3ds.sdk.h_2;
import com.alrovan.ipworks3ds.sdk.i_2;
import com.alrovan.ipworks3ds.sdk.j_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SDKToolbarLayoutTest {

    @Test
    public void challengeLayoutHasTheViewsTheScreenLooksUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(i_2.b);
        SDKToolbarLayout toolbar = (SDKToolbarLayout) activity.getWindow().findViewById(h_2.s);
        // getCancelButton is static, yet after inflation it returns a button whose parent is the
        // toolbar found by id.
        assertSame(toolbar, SDKToolbarLayout.getCancelButton().getParent());

        LinearLayout content = (LinearLayout) activity.findViewById(h_2.d);
        assertSame(content, activity.findViewById(h_2.l).getParent());
        assertSame(content, ((CheckBox) activity.findViewById(h_2.a)).getParent());
        // findViewById on content searches only content and its descendants, so these lookups also
        // prove the views sit inside it.
        assertTrue(content.findViewById(h_2.k) instanceof TextView);
        assertTrue(content.findViewById(h_2.t) instanceof Button);
        assertTrue(activity.findViewById(h_2.c) instanceof LinearLayout);
        assertSame(activity.findViewById(h_2.f), content.findViewById(h_2.r).getParent());
        LinearLayout info = (LinearLayout) activity.findViewById(h_2.n);
        assertSame(info, ((ImageView) activity.findViewById(h_2.w)).getParent());
        assertTrue(info.findViewById(h_2.m) instanceof TextView);
        assertTrue(activity.findViewById(h_2.q) instanceof ImageView);
        assertTrue(activity.findViewById(h_2.o) instanceof ImageView);
        assertNotNull(activity.findViewById(h_2.e));
        View section = activity.findViewById(h_2.z);
        // All four views share one parent, and h_2.A among them starts hidden.
        for (int id : new int[]{h_2.y, h_2.A, h_2.h, h_2.i}) {
            assertSame(section, activity.findViewById(id).getParent());
        }
        assertEquals(View.GONE, activity.findViewById(h_2.A).getVisibility());

        assertNotNull(activity.getDrawable(g_2.a));
        assertNotNull(activity.getDrawable(g_2.b));
        assertNotNull(activity.getDrawable(g_2.c));
        // The strings must hold text, not just resolve to a valid id.
        assertTrue(activity.getString(j_2.a).length() > 0);
        assertTrue(activity.getString(j_2.b).length() > 0);
    }
}
