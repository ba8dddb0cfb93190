package com.zentero.mobile.connect.provider.result.transaction;

/**
 * Represents the status of the transaction.
 */
public enum TransactionStatus {

    SUCCEEDED,

    PENDING,

    WAITING_FOR_CAPTURE,

    CANCELED,

    /**
     * Status of the transaction is undefined.
     */
    UNDEFINED;

    /**
     * Converts passed in parameter to {@code TransactionStatus} object.
     *
     * @param status the string representation of the transaction status
     * @return the {@code TransactionStatus} object which represents the given parameter,
     * or {@code UNDEFINED} if none matches
     */
    public static TransactionStatus fromString(String status) {
        // Matches names without regard to case, so "pending" gives PENDING; null or unknown text
        // gives UNDEFINED.
        for (TransactionStatus value : TransactionStatus.values()) {
            if (value.name().equalsIgnoreCase(status)) {
                return value;
            }
        }
        return UNDEFINED;
    }
}
