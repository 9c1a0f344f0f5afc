/*
 * Builds a release request from a table that maps each ipid to a RefCount; the second constructor
 * wraps a single ipid and its count. writeBody writes the request header, the entry count twice
 * and then one record per entry. readBody consumes only the response header.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Class that calls rem release on an object
 *
 */
class RemReleaseCall extends Rpc {

	Hashtable refCounts;

	/**
	 * The table is kept by reference, so any changes the caller makes before writeBody appear in
	 * the message.
	 */
	RemReleaseCall(Hashtable ipids) {
		this.refCounts = ipids;
	}

	RemReleaseCall(Uuid ipid, int publicRefs) {
		this.refCounts = new Hashtable();
		refCounts.put(ipid, new RefCount(publicRefs));
	}


	String getMethodName() {
		return decode("");
	}


	void writeBody(MarshalStream marshalStream) throws IOException {
		marshalStream.beginTrace(decode(""));
		writeRequestHeader(marshalStream);
        // The same size is written first as a short and then as a long, and the loop below must
        // emit exactly that many records.
        int cRefs = refCounts.size();
		marshalStream
				.writeShortValue(cRefs, decode(""), decode(""));
        marshalStream
				.writeLongField(cRefs, decode(""), decode(""));
		marshalStream.beginTrace(decode(""));

        // Hashtable enumeration order is unspecified, so the records follow the table's internal
        // order. Keys must be Uuid and values RefCount, or the casts throw ClassCastException.
        for (Enumeration e = refCounts.keys(); e.hasMoreElements();) {
            Uuid ipid = (Uuid)e.nextElement();
            int publicRefs = ((RefCount)refCounts.get(ipid)).count;
			marshalStream.writeUuid(ipid, decode(""));

			marshalStream.writeLongField(publicRefs, decode(""), decode(""));

			marshalStream.writeLongField(0, decode(""),
										decode(""));
		}

		marshalStream.endTrace();
		marshalStream.endTrace();
	}


	void readBody(UnmarshalStream unmarshalStream) throws IOException {
		unmarshalStream.beginTrace(decode(""));

		readResponse(unmarshalStream);
		unmarshalStream.endTrace();
	}


	int getOpnum() {
		return 5;
	}

	// Decodes an obfuscated string literal.
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 72;
					break;
				case 1:
					key = 21;
					break;
				case 2:
					key = 124;
					break;
				case 3:
					key = 19;
					break;
				default:
					key = 53;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}
