/*
 * Holds an IID, STDOBJREF flags and a thunk value for an object exported through the native
 * bridge; the superclass is given zero OID and OXID and no bindings or IPID, and getObjectProxy
 * always returns null.
 */
package com.lantelio.jintegra;

/**
 * Plain stand-in: a reference to an object exported through the native
 * (Windows DLL) bridge. Native mode is never on here, so nothing creates one
 * in a run; it only holds what it is given.
 */
class NativeObjRef extends StdObjRef
{
	long thunk;

	NativeObjRef(String iid, int flags, long thunk)
	{
		super(0L, 0L, null, null);
		this.iid = new Uuid(iid);
		this.flags = flags;
		this.thunk = thunk;
	}

	/** The native bridge's proxy of the object; there is none without the native bridge. */
	ObjectProxy getObjectProxy()
	{
		return null;
	}
}
