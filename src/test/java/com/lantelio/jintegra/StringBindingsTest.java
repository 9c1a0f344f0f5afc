/*
 * Writes a DUALSTRINGARRAY with one network address and one security binding and compares it byte
 * by byte with the expected layout. It then reads the bytes back, checks that exactly all of them
 * are consumed, and checks that writing the parsed copy gives the same bytes.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class StringBindingsTest {

	/** MS-DCOM 2.2.19: 16-bit wNumEntries, wSecurityOffset, tower ids and NUL-terminated wide strings. */
	@Test
	public void dualStringArray() throws Exception {
		StringBindings sb = new StringBindings();
		sb.addStringBinding(StringBindings.TAG_NETWORK_ADDRESS, "1.2");
		sb.addSecurityBinding(10, 0xffff, "");
		MarshalStream out = new MarshalStream(true, null);
		out.setAlignmentEnabled(true);
		sb.write(out);
		byte[] bytes = out.getBytes();
		// wNumEntries 10 counts the 16-bit units after the header. The string binding is tower 7,
		// three characters and a NUL, then the NUL ending the list: 6 units, which is also the
		// security offset. The security binding adds tower 10, 0xffff, the empty name's NUL and
		// the closing NUL.
		byte[] expected = { 10, 0, 6, 0,
				7, 0, '1', 0, '.', 0, '2', 0, 0, 0, 0, 0,
				10, 0, (byte) 0xff, (byte) 0xff, 0, 0, 0, 0 };
		assertArrayEquals(expected, bytes);

		UnmarshalStream in = new UnmarshalStream(true, new ByteArrayInputStream(bytes), null);
		in.setAlignmentEnabled(true);
		StringBindings back = new StringBindings(in);
		assertEquals(bytes.length, in.position());
		assertEquals(sb, back);
		MarshalStream again = new MarshalStream(true, null);
		again.setAlignmentEnabled(true);
		back.write(again);
		assertArrayEquals(bytes, again.getBytes());
	}
}
