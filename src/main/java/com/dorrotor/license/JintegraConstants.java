/*
 * Hands out cipher key fragments by key only to callers that implement LicenseLoader; any other
 * caller gets a LicenseException that names it, and an unknown key yields null.
 */
package com.dorrotor.license;

import java.util.Hashtable;

/**
 * The key fragments of the licence file's cipher, handed only to the licence package's own classes.
 */
class JintegraConstants {

	// The fragments are the product's own hidden text: none is written here
	private static final Hashtable fragments = new Hashtable();

	protected JintegraConstants() {
	}

	protected String lookup(String key, Object caller) {
		if (!(caller instanceof LicenseLoader)) {
			throw new LicenseException(String.valueOf(caller));
		}
		return (String) fragments.get(key);
	}
}
