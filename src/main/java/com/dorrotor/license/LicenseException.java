/*
 * An unchecked exception that carries only a message; the licence code uses it to rethrow checked
 * failures.
 */
package com.dorrotor.license;

/**
 * Thrown when a licence cannot be loaded or does not allow what was asked.
 */
public class LicenseException extends RuntimeException {

	// Never set: the conditions that read it stay false
	static boolean controlFlag;

	public LicenseException(String message) {
		super(message);
	}
}
