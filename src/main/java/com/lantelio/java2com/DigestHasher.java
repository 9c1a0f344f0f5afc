/*
 * Wraps one SHA-1 MessageDigest: update feeds the first len bytes, digest returns the hash and
 * resets it for the next run, and reset drops partial input.
 */
package com.lantelio.java2com;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The SHA-1 digest of the bytes handed to update.
 */
class DigestHasher {

  private MessageDigest sha1;

  DigestHasher() {
    try {
      sha1 = MessageDigest.getInstance("SHA-1");
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    }
  }

  void reset() {
    sha1.reset();
  }

  void update(byte[] bytes, int len) {
    sha1.update(bytes, 0, len);
  }

  byte[] digest() {
    return sha1.digest();
  }
}
