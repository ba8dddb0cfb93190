/*
 * Unchecked exception carrying only a message, with no cause attached.
 */
package com.alrovan.ipworks3ds.sdk.error;

public class ValidationException extends RuntimeException {

    public ValidationException(String message) {
        super(message);
    }
}
