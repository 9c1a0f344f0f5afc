/*
 * Checks that DigestHasher computes SHA-1 over only the first len bytes given to update, and that
 * reset discards earlier input.
 */
package com.lantelio.java2com;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;

import org.junit.Test;

public class DigestHasherTest {

	/** SHA-1 of the first len bytes handed on; reset drops what came before. */
	@Test
	public void sha1OfTheGivenBytes() {
		DigestHasher sha1 = new DigestHasher();
		sha1.update("xyz".getBytes(), 3);
		sha1.reset();
		sha1.update("abcdef".getBytes(), 3);
		// Only "abc" is hashed, so the expected hex is the digest of those three bytes.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", new BigInteger(1, sha1.digest()).toString(16));
	}
}
