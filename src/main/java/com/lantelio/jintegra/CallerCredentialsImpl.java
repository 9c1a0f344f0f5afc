/*
 * An immutable value whose getters return the domain, user and authenticated flag exactly as given
 * to the constructor, null strings included; nothing changes them afterwards.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;

/**
 * The identity a caller gave in its NTLM authentication.
 */
final class CallerCredentialsImpl implements CallerCredentials {
    private final String domain;
    private final String user;
    private final boolean authenticated;

    CallerCredentialsImpl(String domain, String user, boolean authenticated) {
        this.domain = domain;
        this.user = user;
        this.authenticated = authenticated;
    }

    public String getCallerDomain() {
        return domain;
    }

    public String getCallerUser() {
        return user;
    }

    public boolean isCallerAuthenticated() {
        return authenticated;
    }
}
