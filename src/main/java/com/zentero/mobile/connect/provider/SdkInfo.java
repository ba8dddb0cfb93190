/*
 * Reports the SDK version, fixed at compile time as a constant.
 */
package com.zentero.mobile.connect.provider;

/**
 * The version of this payment SDK.
 */
public class SdkInfo {
    private static final String VERSION = "1.0";

    public static String getVersion() {
        return VERSION;
    }
}
