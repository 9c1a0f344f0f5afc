/*
 * Runs Version.main with no arguments; the test passes if main returns without throwing.
 */
package com.lantelio.jintegra;

import org.junit.Test;

public class VersionTest {

	/** The Version program runs to its end: banner, then the JVM lines inside its own try. */
	@Test
	public void mainRunsToItsEnd() throws Exception {
		Version.main(new String[0]);
	}
}
