/*
 * Read-only view of a pair of strings: a title and a subtitle.
 */
package com.alrovan.ipworks3ds.sdk.contract;

public interface Labeled {

    public String getTitle();

    public String getSubtitle();
}
