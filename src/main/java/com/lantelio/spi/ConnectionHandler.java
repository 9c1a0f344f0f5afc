/*
 * Declares the callback that gives back a PDUFeedable to receive a new connection's data.
 */
package com.lantelio.spi;

import java.io.OutputStream;
import java.net.InetAddress;

/** Is told of each connection that a PDUManager accepts. */
public interface ConnectionHandler {
	PDUFeedable newConnection(OutputStream client, InetAddress address, int port);
}
