/*
 * get hands out an idle, open association from the shared pool that matches the bindings and the
 * same AuthInfo object, or adds a new one, and marks it in use. bind then sets up a presentation
 * context once per interface and association: the first interface with a bind, later ones with
 * alter_context, each answer read under the call id just taken. getContextId numbers interfaces
 * from 0 in the order they are first asked for. The first answer also lowers the fragment size to
 * what the peer can receive and records the association group.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A pooled client association: binds its presentation contexts (bind, then
 * alter_context for each further interface) before the calls that need them.
 */
final class PooledConnectionHandler extends ConnectionHandler {

	/** Presentation context ids by interface, and the interfaces the peer has accepted. */
	private Hashtable contextIds = new Hashtable();
	private Vector bound = new Vector();

	private long assocGroup = 0;
	private Uuid iid;
	private AuthInfo authInfo;

	private PooledConnectionHandler(StringBindings bindings, AuthInfo authInfo) {
		super(bindings);
		this.authInfo = authInfo;
	}

	/** An idle association to the peer the bindings name, or a new one; it is in use until released. */
	static PooledConnectionHandler get(StringBindings bindings, Uuid iid, AuthInfo authInfo) {
		synchronized (pool) {
			for (int i = 0; i < pool.size(); i++) {
				PooledConnectionHandler h = (PooledConnectionHandler) pool.elementAt(i);
				// AuthInfo is matched by identity rather than equals, so callers share an
				// association only when they pass the same object; handlers in use or closed are
				// skipped.
				if (!h.inUse && !h.closed && h.bindings.equals(bindings) && h.authInfo == authInfo) {
					h.inUse = true;
					h.iid = iid;
					return h;
				}
			}
			PooledConnectionHandler h = new PooledConnectionHandler(bindings, authInfo);
			h.inUse = true;
			h.iid = iid;
			pool.addElement(h);
			return h;
		}
	}

	/** The interface the next calls are for. */
	void setIid(Uuid iid) {
		this.iid = iid;
	}

	synchronized int getContextId(Uuid iid) {
		Integer id = (Integer) contextIds.get(iid);
		if (id == null) {
			// Ids are the count so far, so the first interface gets 0 and the next gets 1.
			id = new Integer(contextIds.size());
			contextIds.put(iid, id);
		}
		return id.intValue();
	}

	/** Auth context id of the association. */
	long getAllocHint() {
		return getAuthContextId();
	}

	long getAssocGroup() {
		return assocGroup;
	}

	/**
	 * Sends a bind (first interface) or an alter_context (later ones) for the
	 * interface and reads the peer's bind_ack or alter_context_resp.
	 */
	void bind(Uuid iid) throws IOException {
		// Binding again for an interface already accepted sends nothing.
		if (bound.contains(iid))
			return;
		boolean first = bound.isEmpty();
		// Each bind takes a fresh call id, and the reply is looked up under that same id below.
		nextCallId();
		RpcBind pdu = first ? new RpcBind(iid, 1, this, auth) : new RpcAlterContext(iid, 1, this);
		MarshalStream stream = newMarshalStream();
		pdu.writeTo(stream);
		byte[] bytes = stream.getBytes();
		// The whole PDU length and, when authentication is used, the PDU's body length as
		// auth_length are patched into the header after marshalling, since neither is known
		// before.
		RpcHeader.writeFragmentLength(bytes, bytes.length,
			!(auth instanceof NullAuth) ? pdu.getBodyLength() : 0, stream.littleEndian);
		sendFragment(bytes);

		Vector reply = receiveFragments(new Long(getCallId()));
		byte[] ack = (byte[]) reply.firstElement();
		UnmarshalStream in = newUnmarshalStream(ack);
		RpcHeader header = new RpcHeader(in);
		IRpcCommonHeader constants = (IRpcCommonHeader) InternalInstanciator.getObj(pdu);
		// Type indexes 4 and 7 pick the bind_ack and alter_context_resp packet types from the
		// constants object; any other answer is logged and ends the bind with an IOException.
		int expected = constants.getValue(first ? 4 : 7);
		if (header.getType() != expected) {
			String type = Integer.toString(header.getType());
			Log.logMessage(ErrorMessages.translate(first ? ErrorMessages.EXPECTED_BIND_ACK_BUT_GOT
				: ErrorMessages.EXPECTED_ALTER_CONTEXT_RESP_BUT_GOT, type));
			throw new IOException(ErrorMessages.translate(ErrorMessages.UNABLE_TO_ESTABLISH_RPC_CONNECTION, this, type));
		}
		// max_xmit_frag, max_recv_frag, assoc_group_id, sec_addr, p_result_list
		in.readUnsignedShort(null, null);
		// max_xmit_frag is skipped; the peer's max_recv_frag caps what this side may send.
		int maxRecv = in.readUnsignedShort(null, null);
		long group = in.readUnsignedInt(null, null);
		int secAddrLength = in.readUnsignedShort(null, null);
		in.readFully(new byte[secAddrLength], null);
		// sec_addr is its 2-byte length plus its bytes, padded to a 4-byte boundary: a 6-byte
		// address makes 8 bytes and needs no pad, while 5 bytes make 7 and take 1 pad byte.
		int pad = (2 + secAddrLength) % 4;
		if (pad != 0)
			in.readFully(new byte[4 - pad], null);
		// Skips n_results and the two reserved fields, then reads the first result's code; only
		// that first result is checked, and 0 means acceptance.
		in.readUnsignedByte(null, null);
		in.readUnsignedByte(null, null);
		in.readUnsignedShort(null, null);
		int result = in.readUnsignedShort(null, null);
		if (result != 0) {
			Log.logMessage(ErrorMessages.translate(ErrorMessages.CANNOT_FIND_CONTEXT_FOR_IID, iid, this));
			throw new IOException(ErrorMessages.translate(ErrorMessages.UNABLE_TO_ESTABLISH_RPC_CONNECTION, this,
				Integer.toString(result)));
		}
		// Only the first bind's answer sets the fragment size and the association group; e.g. a
		// peer max_recv_frag of 2048 below the current size lowers it to 2048, while 0 leaves it
		// as it is.
		if (first) {
			if (maxRecv > 0 && maxRecv < maxFragmentSize)
				maxFragmentSize = maxRecv;
			assocGroup = group;
		}
		// Recorded only after acceptance, so a failed bind is tried again on the next call for
		// that interface.
		bound.addElement(iid);
	}
}
