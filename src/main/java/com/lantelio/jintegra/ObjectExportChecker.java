/*
 * A single callback that answers yes or no for an object about to be exported.
 */
package com.lantelio.jintegra;

/**
 * Decides whether an object may be exported to COM (see LicenseRegistry.setExportChecker).
 */
interface ObjectExportChecker
{
  boolean exportAllowed(Object object);
}
