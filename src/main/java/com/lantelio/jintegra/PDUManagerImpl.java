/*
 * Runs a TCP listener that accepts connections and reads length-prefixed RPC fragments (PDUs) from
 * each one, and opens outgoing connections the same way. Each instance has one of three roles,
 * chosen by its constructor: listener thread holding the server socket, reader thread holding one
 * accepted socket and its feedable, or the public manager façade. They share static state: the
 * port, local host names, connection handler and the started and licensed flags. startListening
 * must run, through registerConnectionHandler or init, before calls are received, and it takes
 * effect only once.
 */
package com.lantelio.jintegra;

import com.dorrotor.license.Container;
import com.dorrotor.license.LicenseException;
import com.lantelio.spi.ConnectionHandler;
import com.lantelio.spi.PDUFeedable;
import com.lantelio.spi.PDUManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.PrivilegedActionException;

public class PDUManagerImpl implements PDUManager, Runnable, CommonHeaderUser {
	private ServerSocket serverSocket;

	private static boolean tcpNoDelay;
	private PDUFeedable feedable;
	private Socket socket;

	private static ConnectionHandler connectionHandler;

	private static int counter;

	private static int port;
	private static int soTimeout;

	private static String[] localHostNames;

	/**
	 * Starting size of each connection's PDU buffer; a larger fragment replaces the buffer with
	 * one of exactly its length.
	 */
	private final static int bufferSize;

	private static boolean licensed;
	private static boolean started;

	static {
		// Starting port for binding; startListening increments it past ports that fail, so it ends
		// up holding the port actually bound.
		port = PropertyLookup.getPortOrRandom(-1);
		soTimeout = 0;

		tcpNoDelay = PropertyLookup.isTcpNoDelay();
		counter = 0;
		licensed = false;
		started = false;
		bufferSize = 5840;
	}

	private PDUManagerImpl(ServerSocket serverSocket){
		this.serverSocket = serverSocket;
	}

	private PDUManagerImpl(PDUFeedable pduFeedable, Socket socket){
		feedable = pduFeedable;
		this.socket = socket;
	}

	public PDUManagerImpl(){
	}

	/**
	 * A class whose name lacks the required prefix is rejected; otherwise licensed is set, which
	 * lets startListening proceed even when the container holds no value.
	 */
	protected static synchronized void registerLicensedClass(Class class1){
		if (!class1.getName().startsWith(decodeString(""))){
			throw new LicenseException(decodeString(""));
		}
		licensed = true;
		LicenseRegistry.checkLicense(class1);
		NativeObjectProxy.registerLicensedClass(class1);
	}

	public void registerConnectionHandler(ConnectionHandler connectionHandler){
		PDUManagerImpl.connectionHandler = connectionHandler;
		// Later calls replace the handler, but startListening returns early once started, so only
		// one listener exists.
		startListening();
	}

	/**
	 * Guarded by started, which is set before any bind attempt, so a failed bind is not retried by
	 * later calls.
	 */
	static synchronized void startListening(){
		boolean _flag = Dispatch.branchFlag;
		if (started){
			return;
		} else {
			String s = Container.getValue(decodeString(""));
			if (s == null && !licensed){
				throw new LicenseException(decodeString(""));
			}
			started = true;
			// only bind to a specific address when one was configured
			boolean bindToAddress = false;
			try {
				String localHostName = PropertyLookup.getLocalHostName();
				if (localHostName != null){
					localHostNames = (new String[] {
						localHostName
					});
				}
				soTimeout = PropertyLookup.getSoTimeout();
				// With no configured name, every address of the local host is recorded and the
				// socket binds on all interfaces.
				if (localHostNames == null){
					InetAddress addresses[] = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
					localHostNames = new String[addresses.length];
					boolean flag1 = !_flag;
					int i = 0;
					do {
						if (flag1){
							if (!(i < addresses.length))
								break;
							flag1 = false;
						} else {
							localHostNames[i] = addresses[i].getHostAddress();
							i++;
							flag1 = true;
						}
					} while (true);
				} else {
					// A configured host name restricts binding to that single address.
					bindToAddress = true;
				}
			} catch (Throwable throwable){
				// A resolution failure is only logged; binding is still attempted and
				// localHostNames may remain null.
				Log.logMessage(ErrorMessages.translate(ErrorMessages.CANNOT_GET_LOCAL_HOST_ADDRESSES, throwable));
			}
			// try successive ports until one can be bound
			ServerSocket serverSocket = null;
			// Example: if 5000 is taken, 5001 is tried next, up to 65535; a SecurityException
			// stops the search at once.
			while (port < 65536) {
				try {
					if (bindToAddress){
						serverSocket = new ServerSocket(port, 50, InetAddress.getByName(localHostNames[0]));
					} else {
						serverSocket = new ServerSocket(port);
					}
					break;
				} catch (IOException ioexception) {
					port++;
				} catch (SecurityException securityexception) {
					Log.logMessage(ErrorMessages.translate(ErrorMessages.SECURITY_EXCEPTION_WHILE_TRYING_TO_LISTEN_ON_A_PORT, decodeString(""), ""));
					break;
				}
			}
			// Null here means no port could be bound or binding was forbidden.
			if (serverSocket == null){
				Log.logMessage(ErrorMessages.translate(ErrorMessages.UNABLE_TO_RECEIVE_CALLS, decodeString(""), ""));
				return;
			}
			// The main thread group is preferred; a SecurityException from using it falls back to
			// the default group.
			if (PropertyLookup.isMainThreadGroupEnabled()){
				try {
					Thread thread = new Thread(QueuedExecutorThread.getMainThreadGroup(),new PDUManagerImpl(serverSocket), decodeString(""));
					thread.setDaemon(true);
					thread.start();
					return;
				} catch (SecurityException securityexception1){
					Thread thread = new Thread(new PDUManagerImpl(serverSocket), decodeString(""));
					thread.setDaemon(true);
					thread.start();
					if (!_flag)
						return;
				}
			}
			Thread thread = new Thread(new PDUManagerImpl(serverSocket), decodeString(""));
			thread.setDaemon(true);
			thread.start();
		}
	}

	public String[] getLocalHostNames(){
		return localHostNames;
	}

	public int getLocalPort(){
		return port;
	}

	/**
	 * The fields set by the constructor pick the role: accept loop when serverSocket is set, PDU
	 * read loop when feedable and socket are set.
	 */
	public void run() {
		boolean _flag = Dispatch.branchFlag;
		IRpcCommonHeader irpccommonheader = (IRpcCommonHeader) InternalInstanciator
				.getObj(this);
		try {
			if (serverSocket != null) {
				while (serverSocket != null) {
					// The loop ends only when accept throws, which drops to the IOException
					// handler.
					Socket socket = serverSocket.accept();
					PDUFeedable pduFeedable;
					try {
						socket.setSoTimeout(soTimeout);
						socket.setTcpNoDelay(tcpNoDelay);
						// The handler receives the output stream for replies and returns the
						// feedable that will receive this connection's PDUs.
						pduFeedable = connectionHandler.newConnection(
								socket.getOutputStream(), socket.getInetAddress(),
								socket.getPort());
					} catch (IOException ioexception) {
						// this connection failed; close it and keep listening
						try {
							socket.close();
						} catch (Throwable _ex){
						}
						continue;
					}
					if (PropertyLookup.isMainThreadGroupEnabled()) {
						try {
							Thread thread = new Thread(QueuedExecutorThread
									.getMainThreadGroup(), new PDUManagerImpl(
									pduFeedable, socket),
									decodeString(""));
							thread.setDaemon(true);
							thread.start();
							continue;
						} catch (SecurityException securityexception) {
							Thread thread = new Thread(new PDUManagerImpl(
									pduFeedable, socket),
									decodeString(""));
							thread.setDaemon(true);
							thread.start();
							if (!_flag)
								continue;
						}
					}
					Thread thread = new Thread(new PDUManagerImpl(pduFeedable,
							socket), decodeString(""));
					thread.setDaemon(true);
					thread.start();
				}
				return;
			}
			if (feedable != null && socket != null) {
				InputStream inputstream = socket.getInputStream();
				DataInputStream is = new DataInputStream(inputstream);
				byte[] pdubuf = new byte[bufferSize];
				do {
					// read the common header first; it holds the fragment length
					is.readFully(pdubuf, 0, irpccommonheader.getValue(21));
					boolean littleEndian = RpcHeader.isLittleEndian(pdubuf);
					int totalLen = RpcHeader.readFragmentLength(pdubuf, littleEndian);
					// A length shorter than the header cannot hold a valid fragment, so the
					// connection is dropped.
					if (totalLen < irpccommonheader.getValue(21)) {
						throw new IOException("Invalid fragment length: " + totalLen);
					}
					// Example: a fragment of 8000 bytes exceeds the 5840-byte buffer, so an
					// 8000-byte buffer is made and the header bytes already read are copied into
					// it.
					if (totalLen > pdubuf.length) {
						byte[] buf = pdubuf;
						pdubuf = new byte[totalLen];
						if (_flag)
							continue;
						System.arraycopy(buf, 0, pdubuf, 0,
								irpccommonheader.getValue(21));
					}
					is.readFully(pdubuf, irpccommonheader.getValue(21), totalLen - irpccommonheader.getValue(21));
					// The feedable sees only the bytes of this fragment, never leftover data from
					// a previous larger one.
					feedable.newPDU(new ByteArrayInputStream(pdubuf, 0, totalLen));
				} while (!_flag);
			}
		} catch (IOException ioexception) {
			// End of stream and read errors both arrive here; the socket is closed and the
			// feedable, if any, is told the connection ended.
			try {
				if (socket != null){
					socket.close();
				}
			} catch (Throwable _ex){
			}
			if (feedable != null){
				feedable.connectionClosed();
			}
		}
	}

	/**
	 * -1 keeps the port found by the static initialiser.
	 */
	public void init(int startingPort){
		if (startingPort != -1){
			port = startingPort;
		}
		startListening();
	}

	public OutputStream openConnection(final String hostName, final int portNumber, final int localPort, final int timeout, final PDUFeedable feedable) throws BindException, IOException{
		try {
			// The connection is made inside a privileged action, and its checked failure is
			// unwrapped back into the IOException it carried.
			return (OutputStream) java.security.AccessController.doPrivileged(new SocketConnector(this, localPort, hostName, portNumber, timeout, feedable));
		} catch (PrivilegedActionException e){
			throw (IOException) e.getException();
		}
	}

	static boolean isTcpNoDelay(){
		return tcpNoDelay;
	}

	PDUManagerImpl(PDUFeedable pduFeedable, Socket socket, SocketConnector _cls4){
		this(pduFeedable, socket);
	}

	/**
	 * Each character is XORed with one of five key characters chosen by its index modulo 5, so
	 * applying it twice gives back the input.
	 */
	private static String decodeString(String encodedString){
		char as[] = encodedString.toCharArray();
		int j = as.length;
		for (int i = 0; i < j; i++){
			as[i] ^= i % 5 != 0 ? !(i % 5 != 1) ? 'i' : !(i % 5 != 2) ? '\013' : !(i % 5 != 3) ? 'a' : 's' : 'e';
		}

		return new String(as);
	}
}
