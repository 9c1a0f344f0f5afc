/*
 * Declares the transport: starting from a port, reporting local names and the port, registering
 * the handler for accepted connections, and opening outgoing connections whose incoming PDUs go to
 * a PDUFeedable.
 */
package com.lantelio.spi;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;

/** Listens for connections and opens them. */
public interface PDUManager {
	void init(int startingPort);

	String[] getLocalHostNames();

	int getLocalPort();

	void registerConnectionHandler(ConnectionHandler connectionHandler);

	OutputStream openConnection(String hostName, int portNumber, int localPort, int timeout, PDUFeedable feedable)
			throws BindException, IOException;
}
