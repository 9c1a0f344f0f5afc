/*
 * Derives one DES key from a passphrase at construction, then decrypts any number of texts with
 * it; each decrypt builds a fresh Cipher, so no cipher state carries over between calls.
 */
package com.dorrotor.license;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher of the licence file's text values: DES (ECB, PKCS#5 padding) under the first
 * eight bytes of the key's MD5 digest, the cipher text written as hex digits.
 */
class JintegraCrypto {

	private final SecretKeySpec key;

	protected JintegraCrypto(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
			// DES takes an 8-byte key, so only the first 8 of MD5's 16 digest bytes are used.
			this.key = new SecretKeySpec(digest, 0, 8, "DES");
		} catch (Exception e) {
			throw new LicenseException(e.toString());
		}
	}

	protected String decrypt(String text) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			// A wrong key or damaged text fails the padding check with a GeneralSecurityException,
			// which surfaces as LicenseException.
			return new String(cipher.doFinal(com.dorrotor.license.Acme.Crypto.a.b(text)), "UTF-8");
		} catch (GeneralSecurityException e) {
			throw new LicenseException(e.toString());
		} catch (java.io.UnsupportedEncodingException e) {
			throw new LicenseException(e.toString());
		}
	}
}
