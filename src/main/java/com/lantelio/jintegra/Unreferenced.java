/*
 * Declares the callback that receives an object once its COM reference is released.
 */
package com.lantelio.jintegra;

/**
 * Told when a COM object the JVM held has been released.
 */
interface Unreferenced {
	void objectUnreferenced(Object obj);
}
