/*
 * A plain holder of a licence line's fields, each String defaulting to empty and guardCount to 0.
 */
package com.dorrotor.license;

/**
 * The fields of a licence line: type, expiration (milliseconds as text), version and guard count.
 */
class JintegraLicenseStruct {

	protected String type = "";
	protected String expiration = "";
	protected String version = "";
	protected String licenseId = "";
	protected int guardCount = 0;

	protected JintegraLicenseStruct() {
	}
}
