/*
 * Two-value environment choice with a case-insensitive lookup from text.
 */
package com.zentero.mobile.connect.threeds.model;

/**
 * Represent available 3DS2 environment types.
 */
public enum Environment2 {

    TEST,
    LIVE;

    /**
     * Matches names ignoring case, so "live" gives LIVE; null or unknown input returns null.
     */
    public static Environment2 fromString(String environment) {
        for (Environment2 env : values()) {
            if (env.name().equalsIgnoreCase(environment)) {
                return env;
            }
        }

        return null;
    }
}
