/*
 * Represents a 16-byte identifier as separate fields (a 32-bit time part, two 16-bit parts, two
 * single bytes and six node bytes), built from a string, from either stream type, or from the
 * clock plus a counter. A Uuid built from a string keeps only its lowercased, interned text, and
 * its fields are parsed the first time writeTo runs. Every constructor leaves an interned string
 * form in cachedString, which hashCode and equals depend on. Time-based instances share the static
 * node bytes and node text that the static initializer computes once, and the counter is guarded
 * by counterLock.
 */
package com.lantelio.jintegra;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Random;

/**
 * Used to represent unique identifiers
 */

public final class Uuid {
	/**
	 * Set once in every constructor from the string form, so hashCode stays the same for the life
	 * of the object.
	 */
	private int hash;

	private long timeLow;
	private int timeMid;
	private int timeHi;
	private int clockSeqHi;
	private int clockSeqLow;
	/**
	 * Null only for a Uuid built from a string whose fields have not yet been parsed, and writeTo
	 * uses this to decide whether to parse.
	 */
	private int[] node = null;

	/**
	 * Shared by every time-based Uuid, and toString compares node to this array by reference to
	 * reuse the precomputed nodeId text.
	 */
	private static int[] nodeBytes = new int[6];
	private static String nodeId;
	private static Object counterLock = new Object();
	/**
	 * Read and changed only while holding counterLock.
	 */
	private static int sequence = 0;

	/**
	 * Filled on the first getBytes call and returned unchanged after that.
	 */
	byte[] cachedBytes;

	/**
	 * Set by the static initializer, and when true toString hands the work to oldToString.
	 */
	static boolean legacyFormat;

	/**
	 * Throws NumberFormatException for non-hex text and StringIndexOutOfBoundsException when the
	 * string is too short.
	 */
	private static int parseHex(String s, int from, int to) {
		return Integer.parseInt(s.substring(from, to), 16);
	}

	private String cachedString = null;

	/**
	 * Constructs a new UUID based on a string representation
	 */
	public Uuid(String str) {
		// Lowercasing and interning let equals compare by reference whatever case the caller used.
		// The text is not checked here, so a malformed string only fails later when writeTo parses
		// it.
		cachedString = str.toLowerCase().intern();
		hash = cachedString.hashCode();
	}

	/**
	 * Reads the 16 bytes in the order writeTo writes them: 4 for timeLow, 2 and 2 for the 16-bit
	 * parts, 1 and 1 for the clock bytes, then 6 for the node.
	 */
	Uuid(UnmarshalStream rmf) throws IOException {
		timeLow = rmf.readUnsignedInt(null, null);
		timeMid = rmf.readUnsignedShort(null, null);
		timeHi = rmf.readUnsignedShort(null, null);
		clockSeqHi = rmf.readUnsignedByte(null, null);
		clockSeqLow = rmf.readUnsignedByte(null, null);
		byte[] buf = new byte[6];
		rmf.readFully(buf, null);
		ByteArrayInputStream bais = new ByteArrayInputStream(buf);
		node = new int[6];
		for (int i = 0; i < 6; i++) {
			node[i] = bais.read();
		}
		// toString also stores the interned text in cachedString, which equals compares.
		hash = toString().hashCode();
	}

	Uuid(DataInputStream dis) throws IOException {
		// The mask keeps the value unsigned: an int read as -1 becomes 4294967295.
		timeLow = dis.readInt() & 0xFFFFFFFFL;
		timeMid = dis.readUnsignedShort();
		timeHi = dis.readUnsignedShort();
		clockSeqHi = dis.readUnsignedByte();
		clockSeqLow = dis.readUnsignedByte();
		node = new int[6];
		for (int i = 0; i < 6; i++) {
			// read() returns -1 if the stream ends early, and that value is stored as it is.
			node[i] = dis.read();
		}
		hash = toString().hashCode();
	}

	static byte[] stringToBytes(String str) throws IOException {
		return new Uuid(str).getBytes();
	}

	/**
	 * On the first call writeTo marshals the fields, and for a string-built Uuid it also parses
	 * them. Later calls return the same array.
	 */
	byte[] getBytes() throws IOException {
		if (cachedBytes == null) {
			MarshalStream rmfos = new MarshalStream(true, null);
			writeTo(rmfos);
			cachedBytes = rmfos.getBytes();
		}
		return cachedBytes;
	}

	/**
	 * Constructs a new UUID based on time
	 */
	public Uuid() {
		long currentTime = System.currentTimeMillis();
		int seq;
		// The lock gives concurrent constructors distinct values. The counter wraps at 16384 (14
		// bits) back to 1, so 0 is handed out only on the very first call.
		synchronized (counterLock) {
			if (sequence >= 16384)
				sequence = 1;
			seq = sequence++;
		}
		// The milliseconds are split across fields. For example, 0x0123456789AB gives timeLow
		// 0x456789AB, timeMid 0x0123, and timeHi 0x000 with 0x1000 ORed in, so 0x1000.
		timeLow = currentTime & 0xFFFFFFFFl;
		timeMid = (int) ((currentTime >>> 32) & 0xFFFFL);
		timeHi = (int) ((currentTime >>> 48) & 0x0FFFL);
		timeHi |= 0x1000;

		// For example, seq 300 (0x12C) gives clockSeqLow 0x2C and clockSeqHi (0x01 & 0x3F) | 0x50
		// = 0x51.
		clockSeqLow = (seq) & 0xFF;
		clockSeqHi = (seq >>> 8) & 0x3F;
		clockSeqHi |= 0x50;

		// The shared array is stored, not a copy, because toString checks this identity.
		node = nodeBytes;
		hash = toString().hashCode();
	}

	/**
	 * Outputs the UUID in the older string layout
	 */

	public String oldToString() {
		// Returns any string already cached. Otherwise it appends each field's hex digits in field
		// order, then interns and caches the result.
		if (cachedString != null)
			return cachedString;

		StringBuffer sb = new StringBuffer(36);
		StringBuffer sbPart = new StringBuffer(Long.toHexString(timeLow));
		switch (sbPart.length()) {
		case 1:
			sbPart.insert(0, decodeString(""));
			break;
		case 2:
			sbPart.insert(0, decodeString(""));
			break;
		case 3:
			sbPart.insert(0, decodeString(""));
			break;
		case 4:
			sbPart.insert(0, decodeString(""));
			break;
		case 5:
			sbPart.insert(0, decodeString(""));
			break;
		case 6:
			sbPart.insert(0, decodeString(""));
			break;
		case 7:
			sbPart.insert(0, "");
			break;
		default:
		}
		sb.append(sbPart + "");
		sbPart = new StringBuffer(Integer.toHexString(timeMid));
		switch (sbPart.length()) {
		case 1:
			sbPart.insert(0, decodeString(""));
			break;
		case 2:
			sbPart.insert(0, decodeString(""));
			break;
		case 3:
			sbPart.insert(0, "");
			break;
		default:
		}
		sb.append(sbPart + "");
		sbPart = new StringBuffer(Integer.toHexString(timeHi));
		switch (sbPart.length()) {
		case 1:
			sbPart.insert(0, decodeString(""));
			break;
		case 2:
			sbPart.insert(0, decodeString(""));
			break;
		case 3:
			sbPart.insert(0, "");
			break;
		default:
		}
		sb.append(sbPart + "");
		sbPart = new StringBuffer(Integer.toHexString(clockSeqHi));
		if (sbPart.length() == 1)
			sbPart.insert(0, "");
		sb.append(sbPart);
		sbPart = new StringBuffer(Integer.toHexString(clockSeqLow));
		if (sbPart.length() == 1)
			sbPart.insert(0, "");
		sb.append(sbPart + "");
		if ((node == nodeBytes)) {
			sb.append(nodeId);
		} else
			for (int i = 0; i < node.length; i++) {
				sb.append(node[i] < 16 ? "" : "");
				sb.append(Integer.toHexString(node[i] & 0xFF));
			}
		cachedString = sb.toString().intern();
		return cachedString;
	}

	public String toString() {
		if (cachedString != null)
			return cachedString;
		if (legacyFormat)
			return oldToString();
		// Builds a fixed 36-character 8-4-4-4-12 template filled with '0'. Each field's hex digits
		// are right-aligned to end just before their dash, so the fill supplies the leading zeros.
		// For example, timeMid 0x123 becomes "0123".
		char[] cCache = new char[36];
		java.util.Arrays.fill(cCache, '0');
		cCache[8] = cCache[13] = cCache[18] = cCache[23] = '-';
		char[] tmpCache = Long.toHexString(timeLow).toCharArray();
		System.arraycopy(tmpCache, 0, cCache, 8 - tmpCache.length,
				tmpCache.length);
		tmpCache = Integer.toHexString(timeMid).toCharArray();
		System.arraycopy(tmpCache, 0, cCache, 13 - tmpCache.length,
				tmpCache.length);
		tmpCache = Integer.toHexString(timeHi).toCharArray();
		System.arraycopy(tmpCache, 0, cCache, 18 - tmpCache.length,
				tmpCache.length);
		// clockSeqHi ends at index 21 and clockSeqLow at 23, so together they fill the
		// four-character group between the dashes at 18 and 23.
		tmpCache = Integer.toHexString(clockSeqHi).toCharArray();
		System.arraycopy(tmpCache, 0, cCache, 21 - tmpCache.length,
				tmpCache.length);
		tmpCache = Integer.toHexString(clockSeqLow).toCharArray();
		System.arraycopy(tmpCache, 0, cCache, 23 - tmpCache.length,
				tmpCache.length);
		if ((node == nodeBytes)) {
			tmpCache = nodeId.toCharArray();
			System.arraycopy(tmpCache, 0, cCache, 24, tmpCache.length);
		} else {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < node.length; i++) {
				sb.append(node[i] < 16 ? "" : "");
				sb.append(Integer.toHexString(node[i] & 0xFF));
			}
			tmpCache = sb.toString().toCharArray();
			System.arraycopy(tmpCache, 0, cCache, 24, tmpCache.length);
		}
		// Interning makes Uuids with the same text share one String instance, which equals relies
		// on.
		cachedString = new String(cCache).intern();
		return cachedString;
	}

	final void writeTo(MarshalStream rmfos) throws IOException {
		// a UUID built from a string is parsed lazily on first write
		if (node == null) {
			// Long is used because eight hex digits such as "ffffffff" can exceed the int range.
			// The parse assumes dashes at positions 8, 13, 18 and 23.
			timeLow = Long.valueOf(cachedString.substring(0, 8), 16);
			timeMid = parseHex(cachedString, 9, 13);
			timeHi = parseHex(cachedString, 14, 18);
			clockSeqHi = parseHex(cachedString, 19, 21);
			clockSeqLow = parseHex(cachedString, 21, 23);
			node = new int[6];
			for (int i = 0; i < 6; i++) {
				node[i] = parseHex(cachedString, 24 + i * 2, 24 + i * 2 + 2);
			}
		}
		// Writes 16 bytes in the same order the UnmarshalStream constructor reads them.
		rmfos.writeLongField(timeLow, null, null);
		rmfos.writeShortValue(timeMid, null, null);
		rmfos.writeShortValue(timeHi, null, null);
		rmfos.writeByteValue(clockSeqHi, null, null);
		rmfos.writeByteValue(clockSeqLow, null, null);
		for (int i = 0; i < node.length; i++) {
			rmfos.writeByteValue(node[i], null, null);
		}
	}

	public int hashCode() {
		return (hash);
	}

	public boolean equals(Object o) {
		// Compares by reference, which works because every constructor leaves an interned string
		// in cachedString.
		return o instanceof Uuid && ((Uuid) o).cachedString == this.cachedString;
	}

	static {
		byte[] b = null;
		try {
			// An IPv4 address gives 4 bytes, so only nodeBytes[0..3] are filled and the last two
			// stay 0. If the lookup fails, the failure is logged and 6 random bytes are used
			// instead.
			b = InetAddress.getLocalHost().getAddress();
		} catch (Throwable t) {
			Log.logMessage(ErrorMessages.translate(
					ErrorMessages.CANNOT_GENERATE_UUIDS_USING_IP_ADDRESS,
					t));
			b = new byte[6];
			new Random().nextBytes(b);
		}
		for (int i = 0; i < b.length && i < 6; i++) {
			nodeBytes[i] = b[i] & 0xFF;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < nodeBytes.length; i++) {
			sb.append(nodeBytes[i] < 16 ? "" : "");
			sb.append(Integer.toHexString(nodeBytes[i] & 0xFF));
		}
		// Built once here so that toString can copy it for every time-based Uuid.
		nodeId = sb.toString();
		legacyFormat = false;
		// Read after nodeId is set, and it decides which string layout every instance uses.
		legacyFormat = PropertyLookup.isLegacyUuidFormat();
	}

	/**
	 * XORs each character with a five-character sequence that repeats, so applying it twice gives
	 * back the input, and empty input gives an empty result.
	 */
	private static String decodeString(String val) {
		char[] valArray = val.toCharArray();
		for (int i = 0, n = valArray.length; i < n; i++) {
			valArray[i] = (char) (valArray[i] ^ "\u0012\rEG\u0016".charAt(i % 5));
		}
		return new String(valArray);
	}
}
