/*
 * The static flag, checked and set under the class lock, makes repeated install calls add only one
 * ShutdownHook.
 */
package com.lantelio.jintegra;

/**
 * Registers, once, the hook that releases the remote references left when the JVM exits.
 */
final class SpiShutdown {
	private static boolean installed = false;

	static synchronized void install() {
		if (installed)
			return;
		installed = true;
		Runtime.getRuntime().addShutdownHook(new ShutdownHook());
	}
}
