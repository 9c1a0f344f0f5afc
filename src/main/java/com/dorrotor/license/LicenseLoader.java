package com.dorrotor.license;

/**
 * Marks the classes of the licence package that may read its guarded data
 * (SecureVector, JintegraConstants).
 */
interface LicenseLoader {
}
