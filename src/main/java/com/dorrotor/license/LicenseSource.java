/*
 * createLicense is expected to use the data that loadLicenseData has already loaded.
 */
package com.dorrotor.license;

/**
 * A source of licences: loads the licence data, then creates the licence object.
 */
interface LicenseSource {

	void loadLicenseData();

	ReflectiveLicense createLicense();
}
