/*
 * Keeps values in one static Hashtable that every caller shares; put replaces any earlier value
 * for a key, and getValue's unchecked cast fails only where the caller uses the result.
 */
package com.dorrotor.license;

import java.util.Hashtable;

/**
 * Global registry of the licence data, by key.
 */
public class Container {

	private static Hashtable values = new Hashtable();

	private Container() {
	}

	public static void put(String key, Object value) {
		values.put(key, value);
	}

	/**
	 * Returns the value stored under the key, or null; typed as the caller takes it.
	 */
	public static <T> T getValue(String key) {
		return (T) values.get(key);
	}
}
