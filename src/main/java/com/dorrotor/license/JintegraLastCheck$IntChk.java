/*
 * A Runnable that, when run, sleeps until the millisecond time in payload and then ends the JVM
 * with System.exit(0); payload must be set before run, and only LicenseLoader implementers may
 * construct it.
 */
package com.dorrotor.license;

/**
 * The last check, run in the background: its payload is the licence's last day (milliseconds as
 * text); once that time has come the program ends.
 */
class JintegraLastCheck$IntChk implements Runnable {

	protected String payload;

	protected JintegraLastCheck$IntChk(Object caller) {
		if (!(caller instanceof LicenseLoader)) {
			throw new LicenseException(String.valueOf(caller));
		}
	}

	public void run() {
		try {
			long wait = Long.parseLong(payload) - System.currentTimeMillis();
			if (wait > 0) {
				Thread.sleep(wait);
			}
			System.exit(0);
		} catch (Exception e) {
			JintegraHelpers.logError(e);
		}
	}
}
