/*
 * Read-only view of a single string key paired with a string value.
 */
package com.alrovan.ipworks3ds.sdk.contract;

public interface KeyValue {

    public String getKey();

    public String getValue();
}
