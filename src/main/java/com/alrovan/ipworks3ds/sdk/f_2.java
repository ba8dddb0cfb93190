/*
 * Gives two theme attribute ids short names for the challenge screen code.
 */
package com.alrovan.ipworks3ds.sdk;

// Theme attributes: a app-bar colour, b toolbar-text colour.
public final class f_2 {
    public static final int a = R.attr.challengeAppBarColor;
    public static final int b = R.attr.challengeToolbarTextColor;
}
