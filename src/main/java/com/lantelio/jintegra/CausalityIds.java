/*
 * Maps each thread to one causality id and a depth count, always under the table's lock. For calls
 * with a non-zero handle, acquire raises the depth and release lowers it, so each acquire needs a
 * matching release. The id is kept until the outermost such call releases, and the next call after
 * that gets a new one.
 */
package com.lantelio.jintegra;

import java.util.Hashtable;

/**
 * The causality ids (ORPCTHIS cid, MS-DCOM 2.2.13.1) of outgoing calls: the
 * calls a thread makes while one of its calls is going on share that call's id,
 * so the server can tell they belong to one logical thread.
 */
final class CausalityIds {

	/** Per thread: its causality id and how many of its calls are going on. */
	private static Hashtable byThread = new Hashtable();

	private static final class Entry {
		Uuid cid;
		int depth;
	}

	/**
	 * The causality id for a call the current thread is about to make. Calls
	 * without an exporter handle (0) are not released, so they are not counted.
	 */
	static Uuid acquire(long handle, String methodName) {
		Thread t = Thread.currentThread();
		synchronized (byThread) {
			Entry e = (Entry) byThread.get(t);
			// Handle 0 reuses the thread's active id if it has one, or else makes a one-off id,
			// and never changes the depth.
			if (handle == 0)
				return e != null ? e.cid : new Uuid();
			if (e == null) {
				e = new Entry();
				e.cid = new Uuid();
				byThread.put(t, e);
			}
			e.depth++;
			return e.cid;
		}
	}

	/** A call of the current thread has ended; its id goes when the outermost one ends. */
	static void release(long handle, String methodName, Uuid cid) {
		Thread t = Thread.currentThread();
		synchronized (byThread) {
			Entry e = (Entry) byThread.get(t);
			// A release whose id is not the thread's current one is ignored.
			if (e == null || !e.cid.equals(cid))
				return;
			if (--e.depth == 0) {
				byThread.remove(t);
				if (Dispatch.debug)
					Log.logMessage(ErrorMessages.translate(ErrorMessages.CLEAR_CAUSALITY_ID_AFTER_OUTBOUND_REQUEST_TO,
						methodName, Long.toHexString(handle)));
			}
		}
	}
}
