/*
 * Hands on to java.util.Base64's basic encoder, with no line breaks, '=' padding and the + and /
 * alphabet.
 */
package com.lantelio.jintegra;

/**
 * Standard Base64 (RFC 4648, with padding), as the moniker carries the marshalled OBJREF.
 */
final class Base64Encoder
{
  private Base64Encoder()
  {
  }

  static String encode(byte[] bytes)
  {
    return java.util.Base64.getEncoder().encodeToString(bytes);
  }
}
