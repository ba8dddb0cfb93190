/*
 * Holds text box styling as public fields; -1 marks a width or radius that was never set, and null
 * a border colour that was never set.
 */
package com.alrovan.ipworks3ds.sdk.model;

/**
 * Text box customization: text colour, font and size (KeyValueItem) plus border colour, border
 * width and corner radius. Negative widths and radii are not applied.
 */
public class d_2 extends KeyValueItem {
    public String borderColor;
    public int borderWidth = -1;
    public int cornerRadius = -1;

    public String d() {
        return borderColor;
    }

    public int e() {
        return borderWidth;
    }

    public int f() {
        return cornerRadius;
    }
}
