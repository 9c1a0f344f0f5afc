/*
 * A static entry point that only hands on to LogConfig.printBanner.
 */
package com.lantelio.jintegra;

/**
 * Prints the product banner, once (for the licence check).
 */
public class Banner {

	private Banner() {
	}

	public static void printBanner() {
		LogConfig.printBanner();
	}
}
