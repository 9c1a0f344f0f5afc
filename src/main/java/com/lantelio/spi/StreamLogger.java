/*
 * Logger that prints each line to the PrintStream it was last given. Lines and flushes are dropped
 * while no stream is set, and every method locks the instance.
 */
package com.lantelio.spi;

import java.io.PrintStream;

/** The default logger: prints each line to the stream it was last given. */
public class StreamLogger implements Logger {
	private PrintStream output;

	public synchronized void suggestOutput(PrintStream output) {
		this.output = output;
	}

	/**
	 * The level is not used, so every line is printed.
	 */
	public synchronized void println(int level, String text) {
		if (output != null) output.println(text);
	}

	public synchronized void flush() {
		if (output != null) output.flush();
	}
}
