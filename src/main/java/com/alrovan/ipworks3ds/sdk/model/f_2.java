/*
 * Gathers the app's styling of the challenge screen in public fields with getters. Buttons are
 * kept per button type in a map keyed by the nested enum a. Its values are the separate class a of
 * this package, hence the full name. The label, text box and toolbar parts start as non-null
 * defaults, while the background colour starts null.
 */
package com.alrovan.ipworks3ds.sdk.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's UI customization of the challenge screen: screen background, buttons by type, icon
 * alignment (1 start, 0 end), labels, text box and toolbar.
 */
public class f_2 {
    public String backgroundColor;
    public Map<a, com.alrovan.ipworks3ds.sdk.model.a> buttons = new HashMap<>();
    /**
     * 0 is the end alignment, so icons sit at the end until this is set to 1.
     */
    public int iconAlignment = 0;
    public ItemDetails labels = new ItemDetails();
    public d_2 textBox = new d_2();
    public ItemExtra toolbar = new ItemExtra();

    public String a() {
        return backgroundColor;
    }

    public com.alrovan.ipworks3ds.sdk.model.a b(a type) {
        // Null for any button type never put in the map.
        return buttons.get(type);
    }

    public int c() {
        return iconAlignment;
    }

    public ItemDetails d() {
        return labels;
    }

    public d_2 e() {
        return textBox;
    }

    public ItemExtra f() {
        return toolbar;
    }

    // Button type.
    public enum a {
        SUBMIT, CONTINUE, NEXT, RESEND, CANCEL
    }

    // Label type.
    public enum b {
        INFO_HEADER, INFO_TEXT, INFO_LABEL, SELECTION_LIST, WHITELIST, WHY_INFO, WHY_INFO_TEXT, EXPANDABLE_INFO,
        EXPANDABLE_INFO_TEXT
    }
}
