/*
 * Read-only view of an ACS error message's three text fields.
 */
package com.alrovan.ipworks3ds.sdk.o;

/**
 * Error message of a protocol error: b() the error code, c() the details, d() the description.
 */
public interface b {
    String b();

    String c();

    String d();
}
