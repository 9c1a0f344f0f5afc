/*
 * Carries a 64-bit cookie, a count and two Vectors of Long values, add and del, for a remote call
 * with opnum 2. writeBody serializes the cookie, the count and both list sizes, then each list as
 * a pointer word, its length and its elements; readVectors parses that same layout from a stream
 * into fresh Vectors. readBody instead reads a reply of cookie, flags and a reserved word, and
 * writeHeader emits a separate short form using a caller-supplied value.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Handles the setting of information about an object's references on the remote server.
 * 
 */
class SetInfo extends Rpc
{

  // ************************************ PROPERTIES ************************************

  Vector add;
  Vector del;
  long cookie;
  int flags;
  long reserved;
  int count;

  public Vector getAdd()
  {
    return add;
  }

  public Vector getDel()
  {
    return del;
  }

  long getCookie()
  {
    return cookie;
  }

  void setCookie(long cookie)
  {
    this.cookie = cookie;
  }


  // ************************************** METHODS *************************************

  /**
   * Empty constructor.
   */
  SetInfo() {
    // Starts with empty lists so writeBody can take their sizes; the four-argument constructor
    // keeps the caller's Vectors themselves, not copies.
    add = new Vector();
    del = new Vector();
  }

  String getMethodName() {
    return decode("");
  }

  /**
   * Creates a request with the given lists of references to add and remove.
   */
  SetInfo(Vector add, Vector del, long cookie, int count) {
    this.add = add;
    this.del = del;
    this.cookie = cookie;
    this.count = count;
  }

  void readVectors(UnmarshalStream unmar) throws IOException
  {
    // Alignment stays enabled on the stream after this method returns, since nothing here turns it
    // off.
    unmar.setAlignmentEnabled(true);

    unmar.beginTrace(decode(""));

    // New Vectors on each call mean a second read replaces the lists instead of appending to them.
    this.add = new Vector();
    this.del = new Vector();

    this.cookie = unmar.readAlignedLong(decode(""), decode(""));
    this.count = unmar.readUnsignedShort(decode(""), decode(""));

    // Sizes are read before either list; a zero size reads no elements, but the pointer and length
    // words are still consumed.
    int addCount = unmar.readUnsignedShort(decode(""), decode(""));
    int delCount = unmar.readUnsignedShort(decode(""), decode(""));

    /* ptr = */unmar.readUnsignedInt(decode(""), decode(""));
    /* ptrCount = */unmar.readUnsignedInt(decode(""), decode(""));

    unmar.beginTrace(decode(""));

    for (int i = 0; i < addCount; i++) {
      // Boxing as Long matches the cast in writeBody, so lists read here can be written back
      // unchanged.
      this.add.addElement(new Long(unmar.readAlignedLong(decode(""), decode(""))));
    }

    unmar.endTrace();

    /* ptr = */unmar.readUnsignedInt(decode(""), decode(""));
    /* ptrCount = */unmar.readUnsignedInt(decode(""), decode(""));

    unmar.beginTrace(decode(""));
    unmar.beginTrace(decode(""));

    for (int i = 0; i < delCount; i++) {
      this.del.addElement(new Long(unmar.readAlignedLong(decode(""), decode(""))));
    }

    unmar.endTrace();
    unmar.endTrace();

    unmar.endTrace();
  }

  void writeBody(MarshalStream mar) throws IOException
  {
    mar.beginTrace(decode(""));

    mar.writeAlignedHyper(this.cookie, decode(""), decode(""));
    mar.writeShortValue(this.count, decode(""), decode(""));

    mar.writeShortValue(this.add.size(), decode(""), decode(""));
    mar.writeShortValue(this.del.size(), decode(""), decode(""));

    // The value from nextCallId fills the pointer slot ahead of each list, matching the word
    // readVectors skips.
    mar.writeLongField(mar.nextCallId(), decode(""), decode(""));
    mar.writeLongField(add.size(), decode(""), decode(""));

    mar.beginTrace(decode(""));

    for (Enumeration e = this.add.elements(); e.hasMoreElements();) {
      // Any element that is not a Long throws ClassCastException partway through the write.
      mar.writeAlignedHyper(((Long) (e.nextElement())).longValue(), decode(""), decode(""));
    }

    mar.endTrace();

    mar.writeLongField(mar.nextCallId(), decode(""), decode(""));
    mar.writeLongField(this.del.size(), decode(""), decode(""));

    mar.beginTrace(decode(""));

    for (Enumeration e = this.del.elements(); e.hasMoreElements();) {
      mar.writeAlignedHyper(((Long) (e.nextElement())).longValue(), decode(""), decode(""));
    }

    mar.endTrace();

    mar.endTrace();
  }


  /**
   * Reads in response parameters that are specific to this RPC.
   */
  void readBody(UnmarshalStream unmar) throws IOException {
    unmar.beginTrace(decode(""));

    // This reply layout has no lists, so add and del keep whatever they held.
    this.cookie = unmar.readAlignedLong(decode(""), decode(""));
    this.flags = unmar.readUnsignedShort(decode(""), decode(""));

    this.reserved = unmar.readUnsignedInt(decode(""), decode(""));

    unmar.endTrace();
  }

  void writeHeader(MarshalStream mar, long cookie) throws IOException {
    mar.beginTrace(decode(""));

    // The cookie parameter shadows the field: this line writes the stored 64-bit cookie, while the
    // later 32-bit field gets the argument.
    mar.writeAlignedHyper(this.cookie, decode(""), decode(""));
    mar.writeShortValue(0, decode(""), decode(""));

    mar.writeLongField(cookie, decode(""), decode(""));

    mar.endTrace();
  }


  int getOpnum()
  {
    return 2;
  }

  private static String decode(String str)
  {
	  char data[] = str.toCharArray();
	  char[] secret = new char[] { 0x7F, 0x76, 0x67, 0x34, 0x7D };
	  for (int i = 0, len = data.length; i<len; i++) data[i] = (char) (data[i] ^ secret[i%5]);
	  return new String(data); 
  }
}
