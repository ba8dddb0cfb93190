/*
 * Key-value item that adds a label, a URL and a note, all public strings with getters.
 */
package com.alrovan.ipworks3ds.sdk.model;

public final class ItemExtra extends KeyValueItem {
    public String label;
    public String url;
    public String note;

    public String getLabel() {
        return label;
    }

    public String getNote() {
        return note;
    }

    public String getUrl() {
        return url;
    }
}
