/*
 * A plain holder of three String fields, all null until set; it has no behaviour of its own.
 */
package com.dorrotor.license;

/**
 * The licence entry of the licence file: the class that performs the check,
 * its name and the name of the method that performs it.
 */
class LicenseEntry {

	protected String provider;
	protected String name;
	protected String attributeValue;

	protected LicenseEntry() {
	}
}
