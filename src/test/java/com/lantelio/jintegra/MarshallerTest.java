/*
 * Round-trips out parameters through Marshaller. One instance writes the server side with
 * writeArgs and the return value. A second, built from the same MemberDesc, reads those bytes into
 * holder arrays with readOutParams. Each value travels in a one-element array, with the return
 * value's holder last.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class MarshallerTest {

	/** Out parameters and the return value written by the server side read back into the client's holders, NDR aligned. */
	@Test
	public void outParamsAndReturnValue() throws Exception {
		// The Param type codes are VARTYPEs: 3 an int, 20 a long, 5 a double.
		MemberDesc desc = new MemberDesc("m", new Class[] { int[].class, long[].class }, new Param[] {
			new Param("a", 3, Param.OUT, 8, null, null),
			new Param("b", 20, Param.OUT, 8, null, null),
			new Param("r", 5, Param.OUT | Param.RETVAL, 8, null, null) });

		Marshaller server = new Marshaller(desc);
		server.args = new Object[] { new int[] { -4 }, new long[] { 1L << 40 } };
		MarshalStream out = new MarshalStream(true, null);
		out.setAlignmentEnabled(true);
		server.writeArgs(out, new Double(0.5));
		// 24 bytes fits the int at 0, four pad bytes to the 8-byte boundary, the hyper at 8 and
		// the double at 16.
		assertEquals(24, out.getBytes().length);

		Marshaller client = new Marshaller(desc);
		// The return value's holder is a third array that the MemberDesc's Class list does not
		// name.
		client.args = new Object[] { new int[1], new long[1], new double[1] };
		UnmarshalStream in = new UnmarshalStream(true, new ByteArrayInputStream(out.getBytes()), null);
		in.setAlignmentEnabled(true);
		client.readOutParams(in);
		assertEquals(-4, ((int[]) client.args[0])[0]);
		assertEquals(1L << 40, ((long[]) client.args[1])[0]);
		assertEquals(0.5, ((double[]) client.args[2])[0], 0);
	}

	public static class Pt {
		public int x;
		public short y;
	}

	/** A record out parameter (no pointer id) and a null wide string (lengths still written) keep the stream in step. */
	@Test
	public void recordAndNullWideString() throws Exception {
		// Type 29 carries the record class Pt, and type 31 is the wide string, left null on the
		// server.
		MemberDesc desc = new MemberDesc("m", new Class[] { Pt[].class, String[].class }, new Param[] {
			new Param("p", 29, Param.OUT, 1, null, Pt.class),
			new Param("s", 31, Param.OUT, 8, null, null),
			new Param("r", 3, Param.OUT | Param.RETVAL, 8, null, null) });
		Pt pt = new Pt();
		pt.x = 5;
		pt.y = -2;
		Marshaller server = new Marshaller(desc);
		server.args = new Object[] { new Pt[] { pt }, new String[1] };
		MarshalStream out = new MarshalStream(true, null);
		out.setAlignmentEnabled(true);
		server.writeArgs(out, new Integer(7));

		Marshaller client = new Marshaller(desc);
		client.args = new Object[] { new Pt[1], new String[1], new int[1] };
		UnmarshalStream in = new UnmarshalStream(true, new ByteArrayInputStream(out.getBytes()), null);
		in.setAlignmentEnabled(true);
		client.readOutParams(in);
		Pt back = ((Pt[]) client.args[0])[0];
		assertEquals(5, back.x);
		assertEquals(-2, back.y);
		// The server's null string comes back as "", and the int read after it is still 7, so the
		// string's lengths were written.
		assertEquals("", ((String[]) client.args[1])[0]);
		assertEquals(7, ((int[]) client.args[2])[0]);
	}
}
