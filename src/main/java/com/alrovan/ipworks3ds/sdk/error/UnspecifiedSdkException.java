/*
 * Unchecked exception with neither message nor cause, so getMessage returns null.
 */
package com.alrovan.ipworks3ds.sdk.error;

public class UnspecifiedSdkException extends RuntimeException {

    public UnspecifiedSdkException() {
        super();
    }
}
