/*
 * Exposes an Endpoint for any type that can be reached at one.
 */
package com.alrovan.ipworks3ds.sdk.contract;

public interface Addressable {

    public Endpoint getEndpoint();
}
