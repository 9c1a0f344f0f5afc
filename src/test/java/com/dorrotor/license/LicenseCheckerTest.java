/*
 * Tests the licence checker's time, stack-trace and version helpers and the loader-guarded vector.
 * Times are passed as millisecond counts written as decimal strings, relative to the clock when
 * the test runs. Version strings are compared through their packed integer form.
 */
package com.dorrotor.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class LicenseCheckerTest {

	/**
	 * Milliseconds in one day, computed in long arithmetic.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	private static String daysAgo(double days) {
		// Subtracts from the current clock and drops any fraction of a millisecond; 5.5 days back
		// is 475,200,000 ms.
		return Long.toString(System.currentTimeMillis() - (long) (days * DAY));
	}

	/** A licence expires once more than its days have passed since its time; unreadable time counts as expired. */
	@Test
	public void expiryAndDaysSince() {
		JintegraLicenseChecker checker = new JintegraLicenseChecker();
		assertFalse(checker.isExpired(daysAgo(10), 30));
		assertTrue(checker.isExpired(daysAgo(31), 30));
		assertTrue(checker.isExpired("not a time", 30));
		// daysSince truncates, so 5.5 days back counts as 5 and half a day counts as 0.
		assertEquals(5, checker.daysSince(daysAgo(5.5)));
		assertEquals(0, checker.daysSince(daysAgo(0.5)));
	}

	/** The captured stack trace holds the calling frames, matched whole or as a part of a line. */
	@Test
	public void stackTraceContainment() {
		JintegraLicenseChecker checker = new JintegraLicenseChecker();
		checker.captureStackTrace();
		// The test's own frame appears as the class name, a dot and the method name.
		assertTrue(checker.containsEntry(LicenseCheckerTest.class.getName() + ".stackTraceContainment"));
		assertTrue(checker.containsEntry("captureStackTrace"));
		assertFalse(checker.containsEntry("no.such.Frame"));
	}

	/** Only the licence package's own loaders may read a SecureVector. */
	@Test
	public void secureVectorAdmitsOnlyLicenseLoaders() {
		LicenseLoader loader = new LicenseLoader() {};
		SecureVector v = new SecureVector();
		// Every access names its caller, and the anonymous LicenseLoader is accepted as one.
		v.addElement(loader, "x");
		assertEquals(1, v.size(loader));
		assertEquals("x", v.elementAt(loader, 0));
		Object stranger = new Object();
		try {
			v.size(stranger);
			fail();
		} catch (RuntimeException expected) {
		}
		try {
			v.addElement(stranger, "y");
			fail();
		} catch (RuntimeException expected) {
		}
		// The refused add left the vector's contents unchanged.
		assertEquals(1, v.size(loader));
	}

	/** A licence line whose first field is not the keyed vendor/product token is refused. */
	@Test(expected = LicenseException.class)
	public void licenseLineWithForeignProductTokenIsRefused() {
		new JintegraProductSpecificLicenseImpl().parseLicenseLine("foreign");
	}

	/** Version text compares as numbers part by part. */
	@Test
	public void versionParsing() {
		assertTrue(JintegraHelpers.parseVersion("2.1.3") < JintegraHelpers.parseVersion("2.10"));
		assertTrue(JintegraHelpers.parseVersion("2.99.999") < JintegraHelpers.parseVersion("3"));
		assertEquals(JintegraHelpers.parseVersion("2.1"), JintegraHelpers.parseVersion("2.1.0"));
		assertEquals(JintegraHelpers.parseVersion("2.1.3"), JintegraHelpers.parseVersion("2.1.3_b5"));
		// 2.1.3 packs to 2*1000000 + 1*1000 + 3. So 2.10 (2010000) sorts above it, and 2.99.999
		// (2099999) sorts below 3 (3000000).
		assertEquals(2001003, JintegraHelpers.parseVersion("2.1.3"));
	}
}
