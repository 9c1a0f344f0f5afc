/*
 * Checks Uuid's 16-byte wire layout in both byte orders against a known value and round-trips a
 * generated Uuid through each order. It also checks that the DataInputStream constructor reads as
 * the big-endian stream does, and that toString pads each field and parses back.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class UuidTest {

	private static byte[] write(Uuid u, boolean littleEndian) throws Exception {
		MarshalStream out = new MarshalStream(littleEndian, null);
		u.writeTo(out);
		return out.getBytes();
	}

	/** 16 bytes: timeLow 4, timeMid 2, timeHi 2 in the stream's order, then 8 bytes as they stand. */
	@Test
	public void binaryLayout() throws Exception {
		Uuid u = new Uuid("00112233-4455-6677-8899-aabbccddeeff");
		// Only the first three fields are reversed for little endian: 00112233 becomes 33 22 11
		// 00, and 4455 and 6677 become 55 44 and 77 66. The last eight bytes keep their text
		// order.
		byte[] le = { 0x33, 0x22, 0x11, 0x00, 0x55, 0x44, 0x77, 0x66,
				(byte) 0x88, (byte) 0x99, (byte) 0xaa, (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee, (byte) 0xff };
		assertArrayEquals(le, write(u, true));
		byte[] be = write(u, false);
		// Big endian writes the first eight bytes in the order they appear in the text.
		assertArrayEquals(new byte[] { 0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77 },
				java.util.Arrays.copyOf(be, 8));

		Uuid generated = new Uuid();
		// k 0 writes and reads little endian and k 1 big endian. Equality and a byte-identical
		// rewrite cover both directions.
		for (int k = 0; k < 2; k++) {
			byte[] bytes = write(generated, k == 0);
			Uuid back = new Uuid(new UnmarshalStream(k == 0, new ByteArrayInputStream(bytes), null));
			assertEquals(generated, back);
			assertArrayEquals(bytes, write(back, k == 0));
		}
		Uuid fromWire = new Uuid(new UnmarshalStream(false, new ByteArrayInputStream(be), null));
		// DataInputStream reads big endian, so it must agree with the UnmarshalStream built with
		// false.
		assertEquals(fromWire, new Uuid(new DataInputStream(new ByteArrayInputStream(be))));
	}

	/** Short hex fields are zero padded and the dashes stand in place, so the text parses back to the same bytes. */
	@Test
	public void textPadsAndParsesBack() throws Exception {
		// timeLow 0x12, timeMid 0x34 and timeHi 0x0a56 need zero padding to 8, 4 and 4 hex digits.
		// The byte 0x08 shows that the clock bytes also keep their leading zero.
		byte[] be = { 0, 0, 0, 0x12, 0, 0x34, 0x0a, 0x56, 0x08, (byte) 0xff, 0x10, 0x20, 0x30, 0x40, 0x50, 0x60 };
		Uuid u = new Uuid(new UnmarshalStream(false, new ByteArrayInputStream(be), null));
		assertEquals("00000012-0034-0a56-08ff-102030405060", u.toString());
		assertArrayEquals(be, write(new Uuid(u.toString()), false));
	}
}
