/*
 * Builds the challenge toolbar in code: a title that fills the free width and a cancel button at
 * the end, plus setters that style each one. The button is kept in a static field that every
 * constructor overwrites, so all instances share it. The cancel-button setters, like
 * getCancelButton, therefore reach the button of whichever toolbar was built last, even when they
 * are called on an older instance.
 */
package com.alrovan.ipworks3ds.sdk.core;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrovan.ipworks3ds.sdk.R;

/**
 * The challenge screen's own toolbar: a title and a cancel button. The cancel button of the
 * toolbar built last is the one getCancelButton() returns.
 */
public class SDKToolbarLayout extends LinearLayout {
    /**
     * One field for the whole process, not one per toolbar; each new toolbar replaces the value.
     */
    public static Button cancelButton;
    public final TextView titleView;

    public SDKToolbarLayout(Context context) {
        // Delegates so that both constructors build the same children.
        this(context, null);
    }

    public SDKToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        titleView = new TextView(context);
        titleView.setText(R.string.toolbar_title);
        // Zero width with weight 1 lets the title take all the space the button leaves, which
        // keeps the button at the end.
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        Button button = new Button(context);
        button.setText(R.string.toolbar_cancel);
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        cancelButton = button;
    }

    public static Button getCancelButton() {
        return cancelButton;
    }

    public void setActionBarHeight(int height) {
        // Only a minimum: taller content still makes the bar grow.
        setMinimumHeight(height);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setCancelButtonText(String text) {
        cancelButton.setText(text);
    }

    public void setTitleTextColor(int color) {
        titleView.setTextColor(color);
    }

    public void setCancelButtonTextColor(int color) {
        cancelButton.setTextColor(color);
    }

    public void setTitleFontSize(int size) {
        // The size is read in scaled pixels, the TextView default unit.
        titleView.setTextSize(size);
    }

    public void setTitleTypeface(Typeface typeface) {
        titleView.setTypeface(typeface);
    }

    public void setCancelButtonTextTypeface(Typeface typeface) {
        cancelButton.setTypeface(typeface);
    }

    // Padding of the cancel button: start, top, end, bottom.
    public void w(int start, int top, int end, int bottom) {
        // Relative padding, so start and end swap sides in right-to-left layouts.
        cancelButton.setPaddingRelative(start, top, end, bottom);
    }
}
