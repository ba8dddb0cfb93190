/*
 * A security warning reduced to its identifier string.
 */
package com.alrovan.ipworks3ds.sdk;

/**
 * A security warning found at initialize; a() is its id.
 */
public interface m_2 {
    String a();
}
