/*
 * Describes a location split into scheme, host and path strings.
 */
package com.alrovan.ipworks3ds.sdk.contract;

public interface Endpoint {

    public String getScheme();

    public String getHost();

    public String getPath();
}
