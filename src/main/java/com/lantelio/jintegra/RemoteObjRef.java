/*
 * A single accessor contract through which a Java class exposes its client-side Dispatch.
 */
package com.lantelio.jintegra;

/**
 * A Java class that stands for a COM object and hands out the client object
 * its calls go through.
 */
public interface RemoteObjRef {
	Dispatch getJintegraDispatch();
}
