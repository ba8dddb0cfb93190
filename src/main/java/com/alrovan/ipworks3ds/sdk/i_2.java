/*
 * Aliases the challenge screen layout id by a single letter.
 */
package com.alrovan.ipworks3ds.sdk;

// Layouts: b the challenge screen.
public final class i_2 {
    public static final int b = R.layout.challenge_screen;
}
