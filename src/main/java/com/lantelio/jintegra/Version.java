/*
 * Command-line entry point that prints the banner, a blank line, and then several labelled lines
 * of JVM system properties. If any step fails, it prints a fixed message instead. The other two
 * methods return version constants without doing any work.
 */
package com.lantelio.jintegra;

/**
 * Main class for determining version information for this copy of Jintegra.
 */

public final class Version {
	/** Command line application for printing version information */

	public static void main(String[] args) throws Exception {
		System.out.println(LogConfig.bannerText);
		System.out.println("");
		// A single catch covers every line, so one failing property lookup also skips the lines
		// after it.
		try {
			System.out.println(decodeString("") + ErrorMessages.IS + " "
					+ System.getProperty(decodeString("")));
			System.out
					.println(decodeString("") + ErrorMessages.IS + " "
							+ System.getProperty(decodeString("")));
			System.out.println(decodeString("") + ErrorMessages.IS + " "
					+ System.getProperty(decodeString("")));
			System.out.println(decodeString("") + System.getProperty(decodeString("")));
			System.out
					.println(decodeString("")
							+ ErrorMessages.IS
							+ " "
							+ System
									.getProperty(decodeString("")) + ""
							+ System.getProperty(decodeString("")) + ""
							+ System.getProperty(decodeString("")));
		} catch (Throwable t) {
			System.out.println(ErrorMessages.CANNOT_GET_JVM_VERSION_INFO);
		}
	}

	/**
	 * Returns the tag held in LogConfig, which may differ from the root version below.
	 */
	public static String getVersion() {
		return LogConfig.versionTag;
	}

	public static String getRootVersion() {
		return ErrorMessages.ROOT_VERSION;
	}

	private static String decodeString(String val) {
		char[] valArray = val.toCharArray();
		for (int i = 0, n = valArray.length; i < n; i++) {
			valArray[i] = (char) (valArray[i] ^ "]2pi*".charAt(i % 5));
		}
		return new String(valArray);
	}
}
