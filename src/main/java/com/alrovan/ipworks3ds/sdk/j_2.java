/*
 * Aliases two string resources by single letters, for the toast messages.
 */
package com.alrovan.ipworks3ds.sdk;

// Strings: a toast when the challenge screen is left, b security-error toast.
public final class j_2 {
    public static final int a = R.string.challenge_left;
    public static final int b = R.string.security_error;
}
