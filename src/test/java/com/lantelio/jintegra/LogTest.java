/*
 * Logs twice with a flush threshold of 1 and no log file, and passes if no exception escapes. The
 * finally block restores the static Log settings shared with other tests.
 */
package com.lantelio.jintegra;

import org.junit.Test;

public class LogTest {

	/** With a flush threshold but no log file (the log goes to a stream), logging goes on. */
	@Test
	public void flushThresholdWithoutALogFile() {
		int level = Log.level;
		long threshold = Log.flushThreshold;
		String file = Log.logFile;
		Log.level = Log.LEVEL_ERROR;
		Log.flushThreshold = 1;
		Log.logFile = null;
		try {
			Log.logMessage("one");
			Log.logMessage("two");
		} finally {
			Log.level = level;
			Log.flushThreshold = threshold;
			Log.logFile = file;
		}
	}
}
