/*
 * Mutable base holding a string key and value plus a count that starts at zero.
 */
package com.alrovan.ipworks3ds.sdk.model;

public class KeyValueItem {
	public int count = 0;

	public String value;
	public String key;

	public String getValue() {
		return value;
	}

	public String getKey() {
		return key;
	}

	public int getCount() {
		return count;
	}
}
