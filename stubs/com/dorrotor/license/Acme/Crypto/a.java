/*
 * Stand-in for the licence package's shaded copy of the ACME Labs crypto utilities (Acme.Crypto,
 * renamed): the byte-block helpers the licence code calls, written here.
 */
package com.dorrotor.license.Acme.Crypto;

/** Byte-block helpers. */
public class a {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private a() {
	}

	/** Returns the bytes as text, two hex digits a byte. */
	public static String c(byte[] block) {
		char[] text = new char[block.length * 2];
		for (int i = 0; i < block.length; i++) {
			text[2 * i] = HEX[(block[i] >> 4) & 0xf];
			text[2 * i + 1] = HEX[block[i] & 0xf];
		}
		return new String(text);
	}

	/** Returns the bytes that {@link #c} turned into the given text. */
	public static byte[] b(String text) {
		byte[] block = new byte[text.length() / 2];
		for (int i = 0; i < block.length; i++) {
			block[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		}
		return block;
	}

	/** Returns a copy of the block. */
	public static byte[] a(byte[] block) {
		byte[] copy = new byte[block.length];
		System.arraycopy(block, 0, copy, 0, block.length);
		return copy;
	}
}
