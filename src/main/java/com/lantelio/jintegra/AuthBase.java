/*
 * One static NullAuth is created when the class loads and returned by getCurrent for every new
 * association; subclasses supply writeTo, and getAuthLevel gives 2 unless overridden.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * Authentication of an outgoing association (NTLMSSP, auth_type 10, level 2 connect).
 */
abstract class AuthBase {

    private static AuthBase current = new NullAuth();

    /** The authentication that new associations use. */
    static AuthBase getCurrent() {
        return current;
    }

    int getAuthLevel() {
        return 2;
    }

    /** Writes the credentials of the auth verifier. */
    abstract void writeTo(MarshalStream stream) throws IOException;
}
