/*
 * Unchecked exception carrying a message, optionally with an underlying cause chained for stack
 * traces.
 */
package com.alrovan.ipworks3ds.sdk.error;

public class SdkException extends RuntimeException {

    public SdkException(String message) {
        super(message);
    }

    public SdkException(String message, Throwable cause) {
        super(message, cause);
    }
}
