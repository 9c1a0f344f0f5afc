/*
 * Replaces the static connectionHandler of PDUManagerImpl with one that fails on its first call.
 * It then runs, on its own thread, the listener that PDUManagerImpl builds from a ServerSocket,
 * and opens two loopback connections. The first must be closed by the server and the second must
 * still reach the handler.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lantelio.spi.ConnectionHandler;
import com.lantelio.spi.PDUFeedable;

import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The listener goes on accepting after a connection fails while it is being set up. */
public class PDUManagerImplTest {

	/**
	 * Throws any Throwable without declaring it. T is inferred as RuntimeException at the call
	 * site, so a checked SocketException passes out of newConnection. The return type only lets
	 * the call stand in a return statement.
	 */
	static <T extends Throwable> PDUFeedable fail(Throwable t) throws T {
		throw (T) t;
	}

	@Test
	public void acceptLoopOutlivesAFailedConnection() throws Exception {
		final CountDownLatch served = new CountDownLatch(1);
		Field handler = PDUManagerImpl.class.getDeclaredField("connectionHandler");
		handler.setAccessible(true);
		Object old = handler.get(null);
		handler.set(null, new ConnectionHandler() {
			int calls;

			public PDUFeedable newConnection(OutputStream client, InetAddress address, int port) {
				if (calls++ == 0)
					return PDUManagerImplTest.<RuntimeException>fail(new SocketException()); // an I/O error
				served.countDown();
				return null;
			}
		});
		// Port 0 picks a free port, bound to loopback.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Constructor listener = PDUManagerImpl.class.getDeclaredConstructor(ServerSocket.class);
		listener.setAccessible(true);
		Thread t = new Thread((Runnable) listener.newInstance(server));
		t.setDaemon(true);
		t.start();
		Socket first = new Socket("127.0.0.1", server.getLocalPort());
		Socket second = new Socket("127.0.0.1", server.getLocalPort());
		try {
			first.setSoTimeout(5000);
			assertEquals(-1, first.getInputStream().read()); // the failed one is closed
			assertTrue(served.await(5, TimeUnit.SECONDS));
		} finally {
			first.close();
			second.close();
			server.close();
			// Restores the shared handler so later tests get the original.
			handler.set(null, old);
		}
	}
}
