/*
 * Aliases the challenge screen's view ids by single letters. Letters with no constant here, such
 * as b, g and j, have no id.
 */
package com.alrovan.ipworks3ds.sdk;

// View ids of the challenge screen.
public final class h_2 {
    public static final int a = R.id.whitelist_box;
    /**
     * The container from which the select and text challenge screens read their input views, by
     * child index.
     */
    public static final int c = R.id.challenge_entry;
    /**
     * An id of this package's R, not the platform's android.R.id.content.
     */
    public static final int d = R.id.content;
    public static final int e = R.id.screen_background;
    public static final int f = R.id.button_bar;
    public static final int h = R.id.expandable_info;
    public static final int i = R.id.expandable_info_text;
    public static final int k = R.id.header_text;
    public static final int l = R.id.info_label;
    public static final int m = R.id.info_text;
    public static final int n = R.id.info_row;
    public static final int o = R.id.scheme_logo;
    public static final int q = R.id.issuer_logo;
    public static final int r = R.id.resend_button;
    /**
     * The view that holds the challenge toolbar.
     */
    public static final int s = R.id.toolbar;
    public static final int t = R.id.submit_button;
    public static final int w = R.id.info_indicator;
    public static final int y = R.id.why_info;
    public static final int z = R.id.info_section;
    public static final int A = R.id.why_info_text;
}
