/*
 * Declares level-tagged line output, a suggested print stream, and flushing.
 */
package com.lantelio.spi;

import java.io.PrintStream;

/** Where the runtime's log lines go. */
public interface Logger {
	void suggestOutput(PrintStream output);

	void println(int level, String text);

	void flush();
}
