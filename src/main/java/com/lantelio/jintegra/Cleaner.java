/*
 * release unwraps a RemoteObjRef to its dispatch, releases a Dispatch or StdObjRef, and then tells
 * every registered listener, passing the original argument. releaseAll hands off to Endpoint once
 * per JVM run.
 */
package com.lantelio.jintegra;

import java.util.Vector;

/**
 * Releases COM objects: one on request, or all the references the JVM holds
 * when it exits; tells the Unreferenced listeners of each object released.
 */
public final class Cleaner {

	private static Vector listeners = new Vector();
	private static boolean releasedAll = false;

	private Cleaner() {
	}

	/** Releases a COM object (a client object, a RemoteObjRef or an object reference). */
	public static void release(Object obj) {
		// Any other object, null included, throws a RuntimeException before any listener is told.
		Object target = obj instanceof RemoteObjRef ? ((RemoteObjRef) obj).getJintegraDispatch() : obj;
		if (target instanceof Dispatch)
			((Dispatch) target).release();
		else if (target instanceof StdObjRef)
			((StdObjRef) target).release(null);
		else
			throw new RuntimeException(ErrorMessages.translate(ErrorMessages.OBJECT_TO_RELEASE_IS_NOT_REMOTE_OBJECT, obj));
		// Listeners run in the order they registered; one that throws is logged, and the rest
		// still run.
		for (int i = 0; i < listeners.size(); i++) {
			try {
				((Unreferenced) listeners.elementAt(i)).objectUnreferenced(obj);
			} catch (Throwable t) {
				Log.logMessage(ErrorMessages.translate(ErrorMessages.UNREFERENCED_NOTIFIER_GOT_EXCEPTION, t));
			}
		}
	}

	/** Gives back every reference held on remote objects. */
	public static synchronized void releaseAll() {
		// A second call is logged and ignored; because the method is synchronized, two threads
		// cannot both get past this check.
		if (releasedAll) {
			Log.logMessage(ErrorMessages.ATTEMPT_TO_RELEASE_ALL_TWICE);
			return;
		}
		releasedAll = true;
		Endpoint.releaseAll();
	}

	static void addUnreferencedListener(Unreferenced listener) {
		listeners.addElement(listener);
	}
}
