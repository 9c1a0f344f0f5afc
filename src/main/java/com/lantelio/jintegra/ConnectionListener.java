/*
 * Callback interface for the DCOM server's connection events: newConnection receives the peer's
 * address and credentials, and its boolean answer decides acceptance.
 */
package com.lantelio.jintegra;

import java.net.InetAddress;

/**
 * Told when a peer opens or closes a connection to this JVM's DCOM server; may refuse a new one.
 */
public interface ConnectionListener {
    boolean newConnection(InetAddress peer, String domain, String user, boolean authenticated);

    void connectionClosed(InetAddress peer);
}
