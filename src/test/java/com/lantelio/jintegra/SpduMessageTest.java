/*
 * Builds an rpc_auth3 packet byte by byte and reads it back through RpcHeader and SpduMessage. The
 * check is that the NTLM AUTHENTICATE fields are found through their offsets and decoded as
 * UTF-16LE, since the Unicode flag is set. It then writes an SpduMessage with NullAuth and checks
 * its size, its packet type and where the given number lands.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class SpduMessageTest {

	/**
	 * Writes one NTLM security buffer: the length twice, as length and maximum length, then a
	 * 32-bit offset counted from the start of the NTLMSSP signature.
	 */
	private static void field(MarshalStream m, int len, int offset) throws Exception {
		m.writeShortField(len, null, null);
		m.writeShortField(len, null, null);
		m.writeLongField(offset, null, null);
	}

	/** rpc_auth3 carrying an NTLM AUTHENTICATE (Unicode flag set): names and responses come out of the payload. */
	@Test
	public void auth3() throws Exception {
		MarshalStream m = new MarshalStream(true, null);
		new RpcHeader(16, 3, 1L).writeTo(m);
		// Four zero bytes, then the auth verifier (auth type 10, level 2, zero pad, reserved and
		// context id), then the 8-byte NTLMSSP signature.
		m.writeBytes(new byte[] { 0, 0, 0, 0, 10, 2, 0, 0, 0, 0, 0, 0, 'N', 'T', 'L', 'M', 'S', 'S', 'P', 0 }, 0, 20, null);
		m.writeLongField(3, null, null);
		field(m, 2, 70); // LM
		field(m, 3, 72); // NT
		field(m, 2, 64); // domain
		field(m, 2, 66); // user
		field(m, 2, 68); // workstation
		field(m, 0, 75); // session key
		m.writeLongField(0x00000001, null, null); // NTLMSSP_NEGOTIATE_UNICODE
		// The offsets add up from the signature: 8 for the signature, 4 for the type, 6×8 for the
		// fields and 4 for the flags make 64. So the domain is at 64, the user at 66, the
		// workstation at 68, LM at 70..71, NT at 72..74, and the empty session key at 75.
		byte[] payload = { 'D', 0, 'u', 0, 'w', 0, 1, 2, 3, 4, 5 };
		m.writeBytes(payload, 0, payload.length, null);
		byte[] all = m.getBytes();

		UnmarshalStream in = new UnmarshalStream(true, new ByteArrayInputStream(all), null);
		SpduMessage msg = new SpduMessage(in, new RpcHeader(in));
		assertEquals("D", msg.domain);
		assertEquals("u", msg.user);
		assertEquals("w", msg.workstation);
		assertArrayEquals(new byte[] { 1, 2 }, msg.lmResponse);
		assertArrayEquals(new byte[] { 3, 4, 5 }, msg.ntResponse);

		MarshalStream out = new MarshalStream(true, null);
		new SpduMessage(new NullAuth(), 9L).write(out);
		byte[] written = out.getBytes();
		// The 32 bytes hold a packet of type 16, with the 9 given to the constructor at byte 28.
		assertEquals(32, written.length);
		assertEquals(16, RpcHeader.getPacketType(written));
		assertEquals(9, written[28]);
	}
}
