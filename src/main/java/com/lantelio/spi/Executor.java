/*
 * Declares running tasks once or repeatedly at an interval, plus get, set, clear and release
 * operations for a per-thread context object.
 */
package com.lantelio.spi;

/** Runs the runtime's tasks on its threads. */
public interface Executor {
	void setIdleThreadTimeout(long idleThreadTimeout);

	boolean executeOnce(Executable r, Object executionContext, CallerCredentials callerCredentials);

	void executeRepeatedly(Executable r, long interval);

	Object getCurrentThreadContext();

	void setCurrentThreadContext(Object key);

	void clearCurrentThreadContext();

	void releaseThreadContext(Object threadContext);

	boolean isThreadingAvailable();
}
