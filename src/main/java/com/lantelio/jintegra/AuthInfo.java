/*
 * Keeps the caller credentials in a ThreadLocal, so each server thread sees only the value set on
 * it, and that value stays until it is replaced or cleared.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;

/**
 * Authentication settings of a connection; also holds the credentials of the caller a server thread serves.
 */
public class AuthInfo {

    private static final ThreadLocal callerCredentials = new ThreadLocal();

    /** Sets (or clears, with null) the credentials of the caller the current thread serves. */
    static void setCallerCredentials(CallerCredentials credentials) {
        callerCredentials.set(credentials);
    }
}
