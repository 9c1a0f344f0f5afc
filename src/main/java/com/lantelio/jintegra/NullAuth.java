/*
 * Reports authentication level 1 and writes nothing for the auth verifier.
 */
package com.lantelio.jintegra;

/**
 * No authentication: binds carry no auth verifier.
 */
final class NullAuth extends AuthBase {

    int getAuthLevel() {
        return 1;
    }

    void writeTo(MarshalStream stream) {
    }
}
