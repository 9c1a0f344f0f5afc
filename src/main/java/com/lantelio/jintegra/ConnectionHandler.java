/*
 * Each instance wraps one outgoing connection. Callers send PDUs with sendFragment and then block
 * in receiveFragments until newPDU, called as PDUs arrive, has filed the last fragment for their
 * call id. The three Hashtables and the closed flag are guarded by the instance monitor, and
 * newPDU and connectionClosed wake the waiters with notifyAll. Subclasses supply binding and
 * context ids, while the static pool and the PDUManager, fetched on first use, are shared by every
 * instance.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.Manager;
import com.lantelio.spi.PDUFeedable;
import com.lantelio.spi.PDUManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A client association to one peer (connection-oriented DCE/RPC, C706 ch.12):
 * the TCP connection, opened through the PDUManager on first use, the replies
 * that arrive on it sorted by call id, and the streams the calls are written
 * and read with. Associations are pooled: a call takes one that is not in use
 * and gives it back when done.
 */
abstract class ConnectionHandler implements PDUFeedable {

	/** Associations, in use or idle. */
	static Vector pool = new Vector();

	private static PDUManager pduManager;

	boolean inUse = false;
	boolean closed = false;

	StringBindings bindings;
	AuthBase auth = AuthBase.getCurrent();
	int maxFragmentSize = 5840;

	private OutputStream out;
	/**
	 * Call ids count up from 1 on each association, and nextCallId is synchronized so two
	 * concurrent callers cannot get the same id.
	 */
	private long lastCallId = 0;

	/** Fragments received, by call id, and the calls whose last fragment has come. */
	private Hashtable fragments = new Hashtable();
	private Hashtable complete = new Hashtable();
	/**
	 * Call ids whose reply is dropped; an entry stays until that call's last fragment arrives.
	 */
	private Hashtable ignored = new Hashtable();

	ConnectionHandler(StringBindings bindings) {
		this.bindings = bindings;
	}

	/** Gives an association back to the pool; a closed one leaves it. */
	static void release(ConnectionHandler handler) {
		synchronized (pool) {
			handler.inUse = false;
			// Only closed associations leave the pool; open ones stay for reuse.
			if (handler.closed)
				pool.removeElement(handler);
		}
	}

	/** Makes sure the association has a presentation context for the interface. */
	abstract void bind(Uuid iid) throws IOException;

	/** The presentation context id of an interface. */
	abstract int getContextId(Uuid iid);

	MarshalStream newMarshalStream() {
		return new MarshalStream(true, NDRStream.reportWriter);
	}

	/** A stream on a received PDU, in the byte order its header gives. */
	UnmarshalStream newUnmarshalStream(byte[] pdu) {
		// The byte order comes from the PDU's own header, so the stream follows whatever data
		// representation the sender used.
		return new UnmarshalStream(RpcHeader.isLittleEndian(pdu), new ByteArrayInputStream(pdu), NDRStream.reportWriter);
	}

	/** A stream on the stub data of a reply. */
	UnmarshalStream newReplyStream(byte[] data, boolean littleEndian) {
		return new UnmarshalStream(littleEndian, new ByteArrayInputStream(data), NDRStream.reportWriter);
	}

	int getMaxFragmentSize() {
		return maxFragmentSize;
	}

	AuthBase getAuthentication() {
		return auth;
	}

	long getAuthContextId() {
		return 0;
	}

	synchronized long nextCallId() {
		return ++lastCallId;
	}

	long getCallId() {
		return lastCallId;
	}

	/** Sends one PDU, connecting first if the association has no connection yet. */
	void sendFragment(byte[] pdu) throws IOException {
		OutputStream o;
		// The connection is opened lazily under the instance lock so two first senders do not both
		// connect; the write locks only the stream, so a long write does not hold up newPDU.
		synchronized (this) {
			if (out == null)
				out = open();
			o = out;
		}
		try {
			synchronized (o) {
				o.write(pdu);
				o.flush();
			}
		} catch (IOException e) {
			Log.logMessage(ErrorMessages.translate(ErrorMessages.RPC_CONNECTION_HANDLER_SEND_FAILED, this, e));
			// A failed write marks the association closed and wakes waiting receivers before the
			// error is rethrown.
			connectionClosed();
			throw e;
		}
	}

	private OutputStream open() throws IOException {
		String host = bindings.getHostName();
		int port = bindings.getPort();
		// The class lock makes the PDUManager lookup happen once even when several associations
		// connect at the same time.
		synchronized (ConnectionHandler.class) {
			if (pduManager == null)
				pduManager = (PDUManager) Manager.get(ConnectionHandler.class, PDUManager.class);
		}
		if (pduManager == null)
			throw new RuntimeException(ErrorMessages.NO_SPI_DES);
		try {
			// This handler is passed as the PDUFeedable, the interface that newPDU and
			// connectionClosed implement.
			return pduManager.openConnection(host, port, -1, 0, this);
		} catch (IOException e) {
			Log.logMessage(ErrorMessages.translate(ErrorMessages.FAILED_TO_CONNECT_TO_HOST, host, e));
			// A failed connect marks the association closed, so release then drops it from the
			// pool.
			closed = true;
			throw e;
		}
	}

	/** Drops the reply of a call that expects none. */
	synchronized void ignoreReply(Long callId) {
		// Once the id is recorded, newPDU discards later fragments for the call; any fragments and
		// completion mark already stored are dropped here.
		ignored.put(callId, callId);
		fragments.remove(callId);
		complete.remove(callId);
	}

	/** Waits for all the fragments of a call's reply and returns them, first first. */
	synchronized Vector receiveFragments(Long callId) throws IOException {
		// This loops because notifyAll wakes every waiter: each one checks its own call id and
		// waits again if its reply is not complete.
		while (complete.get(callId) == null) {
			// Checked only while the reply is incomplete, so a reply that finished before the
			// close is still returned.
			if (closed)
				throw new IOException(ErrorMessages.translate(ErrorMessages.DCOM_TO_REMOTE_OBJ_DISCONNECTED_IN_WAIT_FOR_RESPONSE, this));
			try {
				wait();
			} catch (InterruptedException e) {
				throw new IOException(ErrorMessages.translate(ErrorMessages.RPC_CONNECTION_HANDLER_WAIT_FOR_RESPONSE_FAILED, this, e));
			}
		}
		// Both entries are removed, so a call id's reply can be taken only once; the Vector holds
		// the fragments in arrival order.
		complete.remove(callId);
		return (Vector) fragments.remove(callId);
	}

	/** A PDU arrived: file it under its call id. */
	public void newPDU(InputStream in) throws IOException {
		// readFully reads exactly available() bytes, so the whole PDU must already be buffered in
		// the stream handed in.
		byte[] pdu = new byte[in.available()];
		new DataInputStream(in).readFully(pdu);
		Long callId = new Long(RpcHeader.readCallId(pdu, RpcHeader.isLittleEndian(pdu)));
		synchronized (this) {
			// For an ignored call, fragments are dropped, and its last fragment also clears the
			// ignore mark so the id no longer filters anything.
			if (ignored.get(callId) != null) {
				if (RpcHeader.hasLastFragment(pdu))
					ignored.remove(callId);
				return;
			}
			Vector v = (Vector) fragments.get(callId);
			if (v == null) {
				v = new Vector();
				fragments.put(callId, v);
			}
			v.addElement(pdu);
			// Only the last fragment wakes waiters; earlier fragments just pile up in arrival
			// order.
			if (RpcHeader.hasLastFragment(pdu)) {
				complete.put(callId, callId);
				notifyAll();
			}
		}
	}

	public synchronized void connectionClosed() {
		closed = true;
		out = null;
		// Every waiter wakes, and those without a complete reply see closed and throw instead of
		// waiting on.
		notifyAll();
	}

	public String toString() {
		// Shows the bindings, as the log and error messages that pass this handler display it.
		return String.valueOf(bindings);
	}
}
