/*
 * Gives three drawable ids short names, so the challenge screen code can refer to them by letter.
 */
package com.alrovan.ipworks3ds.sdk;

// Drawables: a text-input background, b collapsed (expand) icon, c expanded (collapse) icon.
public final class g_2 {
    public static final int a = R.drawable.text_input_background;
    public static final int b = R.drawable.expand_icon;
    public static final int c = R.drawable.collapse_icon;
}
