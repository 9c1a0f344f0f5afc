/*
 * Declares queries for the current caller's domain, user and authentication state.
 */
package com.lantelio.spi;

/** Who made the call that a thread is serving. */
public interface CallerCredentials {
	String getCallerDomain();

	String getCallerUser();

	boolean isCallerAuthenticated();
}
