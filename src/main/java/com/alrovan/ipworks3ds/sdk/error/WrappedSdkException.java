/*
 * Unchecked exception built either from a plain message or from another runtime exception.
 */
package com.alrovan.ipworks3ds.sdk.error;

public class WrappedSdkException extends RuntimeException {

    /**
     * Copies the given exception's message and its cause rather than chaining the exception
     * itself; a null argument throws NullPointerException.
     */
    public WrappedSdkException(RuntimeException cause) {
        super(cause.getMessage(), cause.getCause());
    }

    public WrappedSdkException(String message) {
        super(message);
    }
}
