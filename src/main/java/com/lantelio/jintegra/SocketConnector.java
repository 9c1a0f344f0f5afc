/*
 * Opens an outgoing TCP socket to the configured host and port when run, applies the read timeout
 * and the shared no-delay setting, and starts a daemon thread that runs a new PDUManagerImpl over
 * the socket so received PDUs reach the given feedable. The socket's output stream is returned for
 * sending.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.PDUFeedable;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.PrivilegedExceptionAction;

/**
 * This class is responsible for Creating and connecting sockets on demand.
 */
class SocketConnector implements PrivilegedExceptionAction {
  private final PDUManagerImpl manager;
  private final int localPort;
  private final String host;
  private final int port;
  private final int soTimeout;
  private final PDUFeedable feedable;

  SocketConnector(PDUManagerImpl manager, int localPort, String host, int port, int soTimeout, PDUFeedable feedable) {
    this.manager = manager;
    this.localPort = localPort;
    this.host = host;
    this.port = port;
    this.soTimeout = soTimeout;
    this.feedable = feedable;
  }

  public Object run() throws IOException {
    // A localPort of -1 lets the system choose the local port; any other value binds to that port
    // on the local host address.
    Socket outSocket = (localPort == -1 ? new Socket(host, port) : new Socket(host, port, InetAddress.getLocalHost(),
        localPort));
    outSocket.setSoTimeout(soTimeout);
    outSocket.setTcpNoDelay(PDUManagerImpl.isTcpNoDelay());

    /*
     * Start a thread to listen to replies from the server.
     */
    if (!PropertyLookup.isMainThreadGroupEnabled()) {
      // Without the main thread group option, the receiver thread joins the calling thread's
      // group; as a daemon it does not keep the JVM running.
      Thread receiveThread = new Thread(new PDUManagerImpl(feedable, outSocket, null),
          decodeString(""));
      receiveThread.setDaemon(true);
      receiveThread.start();
    } else {
      try {
        // Set the thread group
        Thread receiveThread = new Thread(QueuedExecutorThread.getMainThreadGroup(), new PDUManagerImpl(feedable, outSocket,
            null), decodeString(""));
        receiveThread.setDaemon(true);
        receiveThread.start();
      } catch (SecurityException se) {
        Thread receiveThread = new Thread(new PDUManagerImpl(feedable, outSocket, null),
            decodeString(""));
        receiveThread.setDaemon(true);
        receiveThread.start();
      }
    }

    /*
     * Return the socket's output stream.
     */
    return outSocket.getOutputStream();
  }

  private static String decodeString(String x) {
    char[] x2 = x.toCharArray();
    int len = x2.length;
    for (int i = 0; i < len; i++) {
      // Each char is XORed with one of five constants chosen by index mod 5, so applying this
      // twice gives back the input.
      x2[i] ^= i % 5 == 0 ? 14 : i % 5 == 1 ? 34 : i % 5 == 2 ? 89 : i % 5 == 3 ? 38 : 4;
    }
    return new String(x2);
  }
}
