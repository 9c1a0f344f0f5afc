/*
 * Drives Rpc.send through a ConnectionHandler subclass that records sent fragments and answers
 * with a PDU built in the test. The tests check the request's bytes, fault handling, how
 * PooledConnectionHandler files reply fragments by call id, and reuse of causality ids across
 * nested calls. Request bytes are read at fixed offsets of the little-endian PDU.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

import org.junit.Test;

/** A client call through Rpc.send on a connection that answers with PDUs built here. */
public class RpcTest {

	/** Sends with no network: records the PDUs and answers with a given one. */
	static class Answering extends ConnectionHandler {
		Vector sent = new Vector();
		byte[] reply;

		Answering(byte[] reply) {
			super(null);
			this.reply = reply;
			// Starts as in use, so the test can see send hand the connection back by clearing
			// inUse.
			inUse = true;
		}

		/**
		 * Binding and context lookup are stubs, and every call uses context 0.
		 */
		void bind(Uuid iid) {
		}

		int getContextId(Uuid iid) {
			return 0;
		}

		void sendFragment(byte[] pdu) {
			sent.addElement(pdu);
		}

		Vector receiveFragments(Long callId) {
			Vector v = new Vector();
			v.addElement(reply);
			return v;
		}
	}

	/** An ORPC call with one 32-bit argument and one 32-bit result. */
	static class Echo extends Rpc {
		long result;

		int getOpnum() {
			return 3;
		}

		String getMethodName() {
			return "echo";
		}

		/**
		 * ORPCTHIS comes first, then the one argument.
		 */
		void writeBody(MarshalStream s) throws IOException {
			writeRequestHeader(s);
			s.writeLongField(0x11223344L, null, null);
		}

		void readBody(UnmarshalStream s) throws IOException {
			// ORPCTHAT comes before the result.
			readResponse(s);
			result = s.readUnsignedInt(null, null);
		}
	}

	/** A PDU of the given type: common header, alloc_hint, p_cont_id, cancel_count, reserved, then the body. */
	static byte[] pdu(int type, long[] body) throws IOException {
		// Flags 3 marks both the first and the last fragment, and the call id is 1.
		return pdu(type, 3, 1, body);
	}

	static byte[] pdu(int type, int flags, long callId, long[] body) throws IOException {
		MarshalStream s = new MarshalStream(true, null);
		new RpcHeader(type, flags, callId, 0, 0).writeTo(s);
		// alloc_hint counts only the body. The fixed part is the 16 header bytes plus 8, so the
		// body starts at byte 24.
		s.writeLongField(body.length * 4, null, null);
		s.writeShortField(0, null, null);
		s.writeByteField(0, null, null);
		s.writeByteField(0, null, null);
		for (int i = 0; i < body.length; i++)
			s.writeLongField(body[i], null, null);
		byte[] b = s.getBytes();
		// The fragment length is patched in once the total size is known.
		RpcHeader.writeFragmentLength(b, b.length, 0, true);
		return b;
	}

	static int u16(byte[] b, int i) {
		// Reads a little-endian 16-bit value at offset i.
		return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8;
	}

	@Test
	public void requestIsFramedAndOrpcThatIsRead() throws IOException {
		// ORPCTHAT: flags 0, no extensions; then the result
		Answering c = new Answering(pdu(2, new long[] { 0, 0, 0xCAFEBABEL }));
		Echo call = new Echo();
		call.setVersion(5, 7);
		call.send(c, null, 0, null);
		assertEquals(0xCAFEBABEL, call.result);

		byte[] req = (byte[]) c.sent.firstElement();
		assertEquals(1, c.sent.size());
		assertEquals(0, req[2]); // request
		assertEquals(3, req[3]); // first and last fragment
		assertEquals(req.length, u16(req, 8));
		// ORPCTHIS is COMVERSION 4, flags 4, reserved 4, causality id 16 and extensions pointer 4,
		// which with the 4-byte argument gives 36.
		assertEquals(36, u16(req, 16)); // alloc_hint: ORPCTHIS (32) and the argument
		// alloc_hint sits at 16 and p_cont_id at 20, so the opnum is at 22 and ORPCTHIS begins at
		// 24.
		assertEquals(3, u16(req, 22)); // opnum
		assertEquals(5, u16(req, 24)); // COMVERSION
		assertEquals(7, u16(req, 26));
		// The argument is the last four bytes, least significant first.
		assertEquals(0x44, req[req.length - 4]);
		assertEquals(0x11, req[req.length - 1]);
		assertEquals(false, c.inUse); // given back
	}

	@Test
	public void faultGivesItsStatus() throws IOException {
		// Type 3 is a fault. Its first body word is the status, which the AutomationException
		// carries as its code.
		Answering c = new Answering(pdu(3, new long[] { 0x1C010003L, 0 }));
		Echo call = new Echo();
		call.setVersion(5, 7);
		try {
			call.send(c, null, 0, null);
			fail();
		} catch (AutomationException e) {
			assertEquals(0x1C010003L, e.getCode());
		}
	}

	@Test
	public void repliesAreFiledByCallId() throws IOException {
		PooledConnectionHandler c = PooledConnectionHandler.get(new StringBindings(), null, null);
		// Call 8 arrives between call 7's two fragments, yet each call gets back only its own
		// fragments, in arrival order. Byte 24 is the low byte of the first body word.
		c.newPDU(new ByteArrayInputStream(pdu(2, 1, 7, new long[] { 1 }))); // first fragment of call 7
		c.newPDU(new ByteArrayInputStream(pdu(2, 3, 8, new long[] { 9 }))); // all of call 8
		c.newPDU(new ByteArrayInputStream(pdu(2, 2, 7, new long[] { 2 }))); // last fragment of call 7
		Vector seven = c.receiveFragments(new Long(7));
		assertEquals(2, seven.size());
		assertEquals(1, ((byte[]) seven.elementAt(0))[24]);
		assertEquals(2, ((byte[]) seven.elementAt(1))[24]);
		assertEquals(9, ((byte[]) c.receiveFragments(new Long(8)).firstElement())[24]);
		c.connectionClosed();
		ConnectionHandler.release(c);
		// Once the connection has closed, release removes it from the shared static pool.
		assertEquals(false, ConnectionHandler.pool.contains(c));
	}

	@Test
	public void nestedCallsShareACausalityId() {
		Uuid outer = CausalityIds.acquire(1, null);
		Uuid inner = CausalityIds.acquire(2, null);
		// While an outer acquire is unreleased, later acquires return the same Uuid.
		assertSame(outer, inner);
		CausalityIds.release(2, null, inner);
		assertSame(outer, CausalityIds.acquire(3, null));
		CausalityIds.release(3, null, outer);
		CausalityIds.release(1, null, outer);
		Uuid next = CausalityIds.acquire(4, null);
		CausalityIds.release(4, null, next);
		assertNotSame(outer, next); // a new id once the outermost call has ended
	}
}
