/*
 * Tests the NDR streams byte by byte: MarshalStream writes primitives, strings, DECIMALs and
 * dates, and UnmarshalStream reads them back. Alignment pads each value to a multiple of its size,
 * counted from the base offset. Byte order is chosen at construction.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class NDRStreamTest {

	/**
	 * Builds a byte array from ints, keeping the low eight bits of each.
	 */
	private static byte[] b(int... v) {
		byte[] r = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			r[i] = (byte) v[i];
		return r;
	}

	private static byte[] primitives(boolean littleEndian) throws Exception {
		MarshalStream out = new MarshalStream(littleEndian, null);
		out.setAlignmentEnabled(true);
		out.writeByteField(0x01, null, null);
		out.writeShortField(0x0203, null, null);
		out.writeLongField(0x04050607L, null, null);
		out.writeByteField(0x08, null, null);
		// With alignment the layout is byte at 0, pad at 1, short at 2, long at 4, byte at 8,
		// seven pad bytes, then the hyper at 16, for 24 bytes in all.
		out.writeAlignedHyper(0x1112131415161718L, null, null);
		return out.getBytes();
	}

	/** Each primitive is aligned to its size; integers follow the stream's byte order; reads mirror writes. */
	@Test
	public void primitivesAlignAndOrder() throws Exception {
		byte[] le = primitives(true);
		assertArrayEquals(b(1, 0, 3, 2, 7, 6, 5, 4, 8, 0, 0, 0, 0, 0, 0, 0,
				0x18, 0x17, 0x16, 0x15, 0x14, 0x13, 0x12, 0x11), le);
		byte[] be = primitives(false);
		assertArrayEquals(b(1, 0, 2, 3, 4, 5, 6, 7, 8, 0, 0, 0, 0, 0, 0, 0,
				0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18), be);

		for (int k = 0; k < 2; k++) {
			// k 0 reads the little-endian bytes and k 1 the big-endian ones.
			UnmarshalStream in = new UnmarshalStream(k == 0, new ByteArrayInputStream(k == 0 ? le : be), null);
			in.setAlignmentEnabled(true);
			assertEquals(1, in.readByte(null, null));
			assertEquals(0x0203, in.readShort(null, null));
			assertEquals(0x04050607L, in.readUnsignedInt(null, null));
			assertEquals(8, in.readByte(null, null));
			// After the byte at 8 the position is 9, and 7 matches the pad bytes up to 16.
			assertEquals(7, in.peek(8));
			assertEquals(0x1112131415161718L, in.readAlignedLong(null, null));
			assertEquals(24, in.position());
		}
	}

	/** Alignment counts from the base offset; unaligned streams pack. */
	@Test
	public void alignmentOrigin() throws Exception {
		MarshalStream out = new MarshalStream(true, null);
		out.writeByteField(9, null, null);
		out.writeLongField(1L, null, null);
		out.setAlignmentEnabled(true);
		// Before this point the byte and the long were packed with no padding, 5 bytes in all.
		// From base 5 the next long moves from relative offset 1 to 4, so three pad bytes come
		// before it and it starts at absolute offset 9.
		out.setBaseOffset(out.position());
		out.writeByteField(9, null, null);
		out.writeLongField(2L, null, null);
		assertArrayEquals(b(9, 1, 0, 0, 0, 9, 0, 0, 0, 2, 0, 0, 0), out.getBytes());
	}

	/** Wide, BSTR and NUL-terminated strings keep their lengths and characters. */
	@Test
	public void strings() throws Exception {
		MarshalStream out = new MarshalStream(true, null);
		out.setAlignmentEnabled(true);
		out.writeBstring("h\u00e9", null);
		out.writeString("ab", null);
		byte[] bytes = out.getBytes();
		// The BSTR is a count of 2, a byte length of 4 and a count of 2, then 'h' and U+00E9 as
		// 16-bit units. The plain string is its units and a 16-bit NUL, with no length.
		assertArrayEquals(b(2, 0, 0, 0, 4, 0, 0, 0, 2, 0, 0, 0, 'h', 0, 0xe9, 0, 'a', 0, 'b', 0, 0, 0), bytes);
		UnmarshalStream in = new UnmarshalStream(true, new ByteArrayInputStream(bytes), null);
		in.setAlignmentEnabled(true);
		assertEquals("h\u00e9", in.readCountedString(null));
		assertEquals("ab", in.readCStringBytes(null));
	}

	/** DECIMAL (scale, sign, 96-bit magnitude) and OLE DATE (days from 1899-12-30, fraction forward) round trips. */
	@Test
	public void decimalAndDate() throws Exception {
		BigDecimal[] values = { new BigDecimal("-12345678901234567890.1234"), new BigDecimal("0.5"), BigDecimal.ZERO };
		for (int i = 0; i < values.length; i++) {
			MarshalStream out = new MarshalStream(true, null);
			out.setAlignmentEnabled(true);
			out.writeDecimal(values[i], null);
			// Every DECIMAL takes 16 bytes, whatever its scale and sign.
			assertEquals(16, out.getBytes().length);
			UnmarshalStream in = new UnmarshalStream(true, new ByteArrayInputStream(out.getBytes()), null);
			in.setAlignmentEnabled(true);
			assertEquals(values[i], in.readDecimal(null));
		}

		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(1970, 0, 2, 18, 0);
		// 1970-01-01 is day 25569, so one day later at 18:00 gives 25569 + 1 + 0.75.
		assertEquals(25570.75, NDRStream.javaDateToComDate(c.getTime()), 1e-9);
		c.set(1899, 11, 29, 6, 0);
		// Before day 0 the whole part counts back and the fraction counts forward. 1899-12-29 is
		// day -1, and 06:00 adds 0.25, written -1.25; this is not -1 minus 0.25.
		assertEquals(-1.25, NDRStream.javaDateToComDate(c.getTime()), 1e-9);
		assertEquals(c.getTime(), NDRStream.comDateToJavaDate(-1.25));
		Date now = new Date(1234567890000L);
		assertEquals(now, NDRStream.comDateToJavaDate(NDRStream.javaDateToComDate(now)));
	}

	/** A char follows the stream's byte order; a counted string holds its actual count; skipping stops at the end. */
	@Test(timeout = 5000)
	public void charsCountsAndSkip() throws Exception {
		assertEquals('A', new UnmarshalStream(true, new ByteArrayInputStream(b(0x41, 0)), null).readChar());
		assertEquals('A', new UnmarshalStream(false, new ByteArrayInputStream(b(0, 0x41)), null).readChar());
		UnmarshalStream in = new UnmarshalStream(true, new ByteArrayInputStream(
				b(4, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 'h', 0, 'i', 0, 0x55, 0, 1, 2, 3)), null);
		// Max count 4, offset 0, actual count 2. Only the actual count of characters is read,
		// leaving the 16-bit value after them next.
		assertEquals("hi", in.readCountedString(null));
		assertEquals(0x55, in.readShort(null, null));
		// Only three bytes remain, so skipBytes(10) returns 3. The timeout catches a skip that
		// loops at the end of input.
		assertEquals(3, in.skipBytes(10));
	}
}
