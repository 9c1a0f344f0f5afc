/*
 * Declares the single callback that an Executor runs on its threads.
 */
package com.lantelio.spi;

/** A task that an Executor runs. */
public interface Executable {
	void execute();
}
