/*
 * Writes a run of Variants through an aligned MarshalStream and reads them back in the same order
 * through one aligned UnmarshalStream, so each read must consume exactly what its write produced.
 * It covers scalar types, null, arrays and a missing-parameter marker. It also covers SAFEARRAY
 * parameters read by an explicit type, and coerceArray's element conversion.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class VariantTest {

	/**
	 * The reader must enable alignment as the writer does, or padding bytes would be read as data.
	 */
	private static UnmarshalStream reader(MarshalStream out) {
		UnmarshalStream in = new UnmarshalStream(true, new ByteArrayInputStream(out.getBytes()), null);
		in.setAlignmentEnabled(true);
		return in;
	}

	/** wireVARIANTs of several types read back; the layout follows MS-OAUT (vt at 8, discriminant at 16, arm at 24). */
	@Test
	public void wireVariants() throws Exception {
		Object[] values = { new Integer(-7), "h\u00e9llo", new Double(2.5), Boolean.TRUE, new Short((short) 3), null };
		MarshalStream out = new MarshalStream(true, null);
		out.setAlignmentEnabled(true);
		for (int i = 0; i < values.length; i++)
			new Variant(null, 12, values[i]).writeTo(out);
		new Variant(null, 12, new int[] { 1, -2, 3 }).writeTo(out);
		new Variant(null, 12, new Object[] { "a", new Integer(5) }).writeTo(out);
		// Type 10 is VT_ERROR, and DISP_E_PARAMNOTFOUND marks an omitted argument.
		new Variant(null, 10, Variant.DISP_E_PARAMNOTFOUND).writeTo(out);

		byte[] b = out.getBytes();
		// The first value is the Integer -7, so both the vt at byte 8 and the union discriminant
		// at 16 are 3, VT_I4.
		assertEquals(3, b[8]);
		assertEquals(3, b[16]);
		// Rebuilds the little-endian int at byte 24. The top byte is left unmasked so its sign
		// carries through to give -7.
		assertEquals(-7, b[24] & 0xff | (b[25] & 0xff) << 8 | (b[26] & 0xff) << 16 | b[27] << 24);

		UnmarshalStream in = reader(out);
		for (int i = 0; i < values.length; i++) {
			Variant v = new Variant(null);
			v.readFrom(in);
			assertEquals(values[i], v.getVARIANT());
		}
		Variant v = new Variant(null);
		v.readFrom(in);
		// 0x2003 is VT_ARRAY with VT_I4, the type written for an int[].
		assertEquals(0x2003, v.getVT());
		assertArrayEquals(new int[] { 1, -2, 3 }, (int[]) v.getVARIANT());
		v.readFrom(in);
		assertArrayEquals(new Object[] { "a", new Integer(5) }, (Object[]) v.getVARIANT());
		v.readFrom(in);
		// A param-not-found error reads back as the Variant itself, with the code kept in
		// returnValue.
		assertSame(v, v.getVARIANT());
		assertEquals(Variant.DISP_E_PARAMNOTFOUND, v.returnValue);
	}

	/** A SAFEARRAY parameter: pointer referent and array written, read back by type. */
	@Test
	public void safeArrayParameter() throws Exception {
		MarshalStream out = new MarshalStream(true, null);
		out.setAlignmentEnabled(true);
		new Variant(null, 0x2005, new double[] { 1.5, -0.25 }).writeNamed(out, null);
		new Variant(null, 0x2008, new String[] { "x", "yz" }).writeNamed(out, null);
		UnmarshalStream in = reader(out);
		// Skips the 4-byte pointer referent that writeNamed puts ahead of each array, because
		// readAs starts at the array.
		in.readUnsignedInt(null, null);
		assertArrayEquals(new double[] { 1.5, -0.25 }, (double[]) new Variant(null).readAs(in, 0x2005), 0);
		in.readUnsignedInt(null, null);
		assertArrayEquals(new String[] { "x", "yz" }, (String[]) new Variant(null).readAs(in, 0x2008));
		// coerceArray converts boxed Integer and Short elements into a primitive long[].
		assertArrayEquals(new long[] { 1, 2 }, (long[]) Variant.coerceArray(new Object[] { new Integer(1), new Short((short) 2) }, long.class));
	}
}
