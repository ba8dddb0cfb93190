/*
 * Maps single-letter authentication codes to statuses.
 */
package com.zentero.mobile.connect.threeds.model;

public enum AuthenticationStatus {

    AUTHENTICATED,
    ATTEMPT_PROCESSING_PERFORMED,
    DENIED,
    REJECTED,
    FAILED;

    public static AuthenticationStatus fromCode(String code) {
        // Matching is case-sensitive: "A" returns ATTEMPT_PROCESSING_PERFORMED but "a" returns
        // null, and a null code throws NullPointerException from the string switch.
        switch (code) {
            case "Y":
                return AUTHENTICATED;
            case "N":
                return DENIED;
            case "U":
                return FAILED;
            case "A":
                return ATTEMPT_PROCESSING_PERFORMED;
            case "R":
                return REJECTED;
            default:
                return null;
        }
    }
}
