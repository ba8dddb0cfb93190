package com.zentero.mobile.connect.threeds.model;

import java.util.EnumSet;

/**
 * Represents a list of supported UI elements.
 */
public enum UiElementType {

    /**
     * Each value is its own bit, so any set of elements can be combined into one mask without
     * overlap.
     */
    TEXT(0x01),
    SINGLE_SELECT(0x02),
    MULTI_SELECT(0x04),
    OOB(0x08),
    HTML(0x10);

    private final int bitValue;

    UiElementType(int i) {
        this.bitValue = i;
    }

    /**
     * Converts a passed in set of {@code UiElementType} enum values
     * into a bit mask.
     *
     * @param uiElements list of {@code UiElementType} enum values
     * @return bit mask which represents the given set of UI elements
     */
    public static int toBitmask(EnumSet<UiElementType> uiElements) {
        // An empty set gives 0; for example {TEXT, OOB} gives 0x01 | 0x08 = 0x09.
        int bitmask = 0;
        for (UiElementType uiElementType : uiElements) {
            bitmask |= uiElementType.bitValue;
        }

        return bitmask;
    }
}
