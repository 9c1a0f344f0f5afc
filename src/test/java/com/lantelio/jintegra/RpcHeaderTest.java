package com.lantelio.jintegra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class RpcHeaderTest {

	/** C706 12.6.3.1 common header: vers 5.0, ptype, flags, drep, frag/auth length, call id; statics on the raw PDU. */
	@Test
	public void commonHeader() throws Exception {
		MarshalStream out = new MarshalStream(true, null);
		new RpcHeader(0, 0x01 | 0x80, 0x01020304L, 0x0120, 0x10).writeTo(out);
		byte[] pdu = out.getBytes();
		assertArrayEquals(new byte[] { 5, 0, 0, (byte) 0x81, 0x10, 0, 0, 0, 0x20, 0x01, 0x10, 0, 4, 3, 2, 1 }, pdu);

		RpcHeader back = new RpcHeader(new UnmarshalStream(true, new ByteArrayInputStream(pdu), null));
		assertEquals(0, back.getType());
		assertEquals(0x01020304L, back.getCallId());
		assertEquals(0x10, back.getAuthLength());
		assertTrue(back.hasObjectUuid());

		assertTrue(RpcHeader.isLittleEndian(pdu));
		assertEquals(0x0120, RpcHeader.readFragmentLength(pdu, true));
		assertEquals(0x01020304L, RpcHeader.readCallId(pdu, true));
		assertFalse(RpcHeader.hasLastFragment(pdu));
		RpcHeader.writeFragmentLength(pdu, 0x0304, 0, true);
		assertEquals(0x0304, RpcHeader.readFragmentLength(pdu, true));
		assertEquals(0, pdu[10] | pdu[11]);

		// a big-endian peer: drep 0x00 switches the reader's byte order
		MarshalStream big = new MarshalStream(false, null);
		new RpcHeader(2, 0x03, 7L, 24, 0).writeTo(big);
		byte[] bigPdu = big.getBytes();
		assertFalse(RpcHeader.isLittleEndian(bigPdu));
		assertEquals(2, RpcHeader.getPacketType(bigPdu));
		assertTrue(RpcHeader.hasLastFragment(bigPdu));
		assertEquals(24, RpcHeader.readFragmentLength(bigPdu, RpcHeader.isLittleEndian(bigPdu)));
		RpcHeader bigBack = new RpcHeader(new UnmarshalStream(true, new ByteArrayInputStream(bigPdu), null));
		assertEquals(7L, bigBack.getCallId());
	}

	/** ServerConnection answers a bind with a bind_ack, an alter_context with an alter_context_resp. */
	@Test
	public void bindAck() throws Exception {
		Uuid iface = new Uuid();
		Uuid transfer = new Uuid();
		java.io.ByteArrayOutputStream sent = new java.io.ByteArrayOutputStream();
		ServerConnection connection = new ServerConnection(sent, new String[0], 135, null, 0);
		for (int k = 0; k < 2; k++) {
			MarshalStream m = new MarshalStream(true, null);
			new RpcHeader(k == 0 ? 11 : 14, 3, 5L).writeTo(m);
			m.writeShortField(5840, null, null);
			m.writeShortField(4280, null, null);
			m.writeLongField(0x1234L, null, null);
			m.writeLongField(1L, null, null); // one context, reserved
			m.writeShortField(0, null, null);
			m.writeShortField(1, null, null); // one transfer syntax
			iface.writeTo(m);
			m.writeLongField(1L, null, null);
			transfer.writeTo(m);
			m.writeLongField(2L, null, null);
			byte[] bind = m.getBytes();
			RpcHeader.writeFragmentLength(bind, bind.length, 0, true);
			sent.reset();
			connection.newPDU(new ByteArrayInputStream(bind));

			byte[] pdu = sent.toByteArray();
			assertEquals(k == 0 ? 12 : 15, RpcHeader.getPacketType(pdu));
			assertEquals(5L, RpcHeader.readCallId(pdu, true));
			assertEquals(pdu.length, RpcHeader.readFragmentLength(pdu, true));
			assertEquals(60, pdu.length);
			UnmarshalStream body = new UnmarshalStream(true, new ByteArrayInputStream(pdu), null);
			body.setAlignmentEnabled(true);
			new RpcHeader(body);
			assertEquals(5840, body.readUnsignedShort(null, null));
			assertEquals(4280, body.readUnsignedShort(null, null));
			body.readUnsignedInt(null, null); // assoc_group_id
			assertEquals(4, body.readUnsignedShort(null, null));
			assertEquals("135\u0000", body.readFixedString(4, null));
			body.alignTo(4);
			assertEquals(1, body.readUnsignedInt(null, null)); // n_results
			assertEquals(0, body.readUnsignedInt(null, null)); // acceptance
			assertEquals(transfer, body.readUuid(null, null));
			assertEquals(2L, body.readUnsignedInt(null, null));
		}

		// the first ordinary request asks the connection listeners, which may refuse the peer
		ConnectionListener refuse = new ConnectionListener() {
			public boolean newConnection(java.net.InetAddress peer, String domain, String user, boolean authenticated) {
				return false;
			}

			public void connectionClosed(java.net.InetAddress peer) {
			}
		};
		ServerConnection.addConnectionListener(refuse);
		try {
			connection.newPDU(new ByteArrayInputStream(RpcTest.pdu(0, new long[0])));
			fail();
		} catch (java.io.IOException e) {
		} finally {
			ServerConnection.removeConnectionListener(refuse);
		}
	}
}
