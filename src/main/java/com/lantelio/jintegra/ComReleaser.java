/*
 * Unlike Cleaner.release, this skips objects that are not COM references instead of throwing.
 */
package com.lantelio.jintegra;

/**
 * Releases the COM object a Java object stands for, when it stands for one.
 */
final class ComReleaser {
	static void release(Object obj) {
		if (obj instanceof Dispatch || obj instanceof RemoteObjRef || obj instanceof StdObjRef)
			Cleaner.release(obj);
	}
}
