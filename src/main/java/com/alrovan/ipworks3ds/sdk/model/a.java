/*
 * Holds button styling as public fields. A value of -1 in the number fields and null in the others
 * both mean the value was never set.
 */
package com.alrovan.ipworks3ds.sdk.model;

/**
 * Button customization: text colour, font and size (KeyValueItem) plus background colour, corner
 * radius, height and padding. A negative corner radius or a height of 0 or less is not applied.
 */
public class a extends KeyValueItem {
    public String backgroundColor;
    public int cornerRadius = -1;
    public int height = -1;
    /**
     * Null until set.
     */
    public int[] padding;

    public String d() {
        return backgroundColor;
    }

    public int e() {
        return cornerRadius;
    }

    public int f() {
        return height;
    }

    public int[] g() {
        return padding;
    }

    // Sets the height f() returns.
    public void h(int height) {
        this.height = height;
    }
}
