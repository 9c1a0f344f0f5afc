/*
 * Holds the string bindings (tag plus string) and security bindings (authentication service,
 * authorization service, principal name) of a marshalled reference, filled either by reading an
 * UnmarshalStream or by the add methods, and sent back out by write. A tag-7 binding becomes
 * networkAddress, which alone drives equals, hashCode, getHostName and getPort, and an endpoint id
 * can be appended to it when it lacks a divider. toString builds and caches a text form that the
 * add methods clear, and nextNetworkAddress walks tag-7 entries onward from cursor.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.io.Serializable;

/** The string bindings and security bindings of a marshalled object reference. */

final class StringBindings implements Serializable
{
	/**
	 * Cached result of toString; null means it must be rebuilt, and each add method sets it back
	 * to null.
	 */
	private String stringForm = null;

	public String toString()
	{
		if (stringForm != null){
			return stringForm;
		}
		else{
			stringForm = decodeString("");
			// String bindings come first with their tags in hex, then security bindings with both
			// service numbers in hex followed by the principal name.
			for (int i = 0;i < stringBindingCount;i++){
				if(i != 0){
					stringForm = new StringBuffer().append(stringForm).append(decodeString("")).toString();
				}
				stringForm = new StringBuffer().append(stringForm).append(decodeString("")).append(Integer.toHexString(stringTags[i])).append(decodeString("")).append(stringValues[i]).append("").toString();
			}
			stringForm = new StringBuffer().append(stringForm).append(decodeString("")).toString();
			for (int i = 0;i < securityBindingCount;i++){
				if(i != 0){
					stringForm = new StringBuffer().append(stringForm).append(decodeString("")).toString();
				}
				stringForm = new StringBuffer().append(stringForm).append(decodeString("")).append(Integer.toHexString(authnServices[i])).append(decodeString("")).append(Integer.toHexString(authzServices[i])).append(decodeString("")).append(principalNames[i]).append("").toString();
			}
			stringForm = new StringBuffer().append(stringForm).append("").toString();
			return stringForm;
		}
	}

	public boolean equals(Object another)
	{
		StringBindings sb = another instanceof StringBindings ? (StringBindings)another : null;
		if(sb == null){
			return false;
		}
		else{
			// Equality looks only at networkAddress, so bindings whose other entries or security
			// bindings differ still compare equal; hashCode uses the same field to stay consistent
			// with this.
			return networkAddress.equals(sb.networkAddress);
		}
	}

	public int hashCode()
	{
		return networkAddress.hashCode();
	}

	void reset()
	{
		// Minus one makes the next nextNetworkAddress call start at slot 0.
		cursor = - 1;
	}

	String nextNetworkAddress()
	{
		String ip;
		while(true){
			cursor++;
			// The bound is the full array length, not stringBindingCount; unused slots keep tag 0
			// and are skipped, so the walk still returns null once past the filled entries.
			// Example: after reset, tags 7, 8, 7 give slot 0's address, then slot 2's, then null.
			if (cursor < stringValues.length){
				if (stringTags[cursor] == StringBindings.TAG_NETWORK_ADDRESS){
					ip = stringValues[cursor];
					int portDivide = ip.indexOf("");
					if (portDivide == - 1){
						return ip;
					}
					else{
						return ip.substring(0,portDivide);
					}
				}
			}
			else{
				return null;
			}
		}
	}

	/** Return the network address this StringBinding represents. */

	String getNetworkAddress()
	{
		return networkAddress;
	}

	/** Return the network address up to its divider, or the whole address when it has none. */

	String getHostName()
	{
		if (networkAddress == null){
			return null;
		}
		else{
			int portDivide = networkAddress.indexOf("");
			if (portDivide == - 1){
				return networkAddress;
			}
			else{
				return networkAddress.substring(0,portDivide);
			}
		}
	}

	void setEndpointId(int id)
	{
		endpointId = id;
		// Without an address only the id is kept; a later addStringBinding with tag 7 appends it
		// then.
		if(networkAddress == null){
			return;
		}
		int portDivide = networkAddress.indexOf("");
		if(portDivide == - 1){
			// Minus one means no id, so the address is left as it is.
			if(endpointId != - 1){
				networkAddress = new StringBuffer().append(networkAddress).append("").append(endpointId).append("").toString();
			}
		}
	}

	int getPort()
	{
		// When the address has no divider the port comes from endpointId, and with neither an
		// exception names this binding's text form.
		int portDivideStart = networkAddress.indexOf("");
		if(portDivideStart == - 1){
			if(endpointId == - 1){
				throw new RuntimeException(new StringBuffer().append(decodeString("")).append(this).toString());
			}
			else{
				return endpointId;
			}
		}
		int portDivideEnd = networkAddress.indexOf("");
		// Otherwise the characters between the two dividers are parsed; a non-numeric span throws
		// NumberFormatException.
		return Integer.parseInt(networkAddress.substring(portDivideStart + 1,portDivideEnd));
	}

	/**
	 * Capacity of every entry array. The reading constructor throws once a count reaches 255, so
	 * at most 254 entries come from the wire; the add methods index the arrays directly, so
	 * callers must add no more than 255.
	 */
	private final static int MAX_ENTRIES = 0xff;
	static final int MAX_PORT = 0xffff;
	static final int TAG_NETWORK_ADDRESS = 7;
	private String networkAddress;
	private int endpointId = - 1; // -1 means no endpoint id
	static final int TAG_ENDPOINT = 8;
	static final int TAG_31 = 31;
	static final int TAG_10 = 10;
	static final int TAG_18 = 18;
	static final int TAG_14 = 14;
	private int stringBindingCount = 0;
	private int[] stringTags = new int[MAX_ENTRIES];
	private String[] stringValues = new String[MAX_ENTRIES];
	private int securityBindingCount = 0;
	private int[] authnServices = new int[MAX_ENTRIES];
	private int[] authzServices = new int[MAX_ENTRIES];
	private String[] principalNames = new String[MAX_ENTRIES];
	static final int TAG_ANYDOMAIN = 4;
	/**
	 * Slot of the last tag-7 entry handed out by nextNetworkAddress; the reading constructor sets
	 * it to the first address's slot.
	 */
	private int cursor = - 1;
	static final int TAG_12 = 12;
	static final int TAG_13 = 13;

	StringBindings()
	{
	}

	void addSecurityBinding(int authnSvc, int authzSvc, String princName)
	{
		authnServices[securityBindingCount] = authnSvc;
		authzServices[securityBindingCount] = authzSvc;
		principalNames[securityBindingCount++] = princName;
		stringForm = null;
	}

	void addStringBinding(int tag, String binding)
	{
		// Only tag 7 updates networkAddress; here a later tag-7 binding replaces an earlier one,
		// unlike the reading constructor, which keeps the first.
		if(tag == TAG_NETWORK_ADDRESS){
			networkAddress = binding;
			int portDivide = networkAddress.indexOf("");
			if(portDivide == - 1){
				if(endpointId != - 1){
					networkAddress = new StringBuffer().append(networkAddress).append("").append(endpointId).append("").toString();
				}
			}
		}
		stringTags[stringBindingCount] = tag;
		stringValues[stringBindingCount++] = binding;
		stringForm = null;
	}

	/** Read STRINGBINDINGS from wire. */

	StringBindings(UnmarshalStream wire) throws IOException
	{
		wire.beginTrace(decodeString(""));
		int numEntries = wire.readUnsignedShort(decodeString(""),decodeString(""));
		int securityOffset = wire.readUnsignedShort(decodeString(""),decodeString(""));
		// Both limits are computed from the position after the two header shorts. Example: at
		// position 10 with numEntries 20 and securityOffset 8, the limits are 23 and 48, so string
		// entries are read while the position is below 21 and security entries while it is below
		// 46.
		int stringBindingsBytes = wire.position() + securityOffset * 2 - 3;
		int securityBindingsBytes = wire.position() + numEntries * 2 - 2;
		while(wire.position() < stringBindingsBytes - 2)
		{
			wire.beginTrace(decodeString(""));
			stringTags[stringBindingCount] = wire.readUnsignedShort(decodeString(""),decodeString(""));
			stringValues[stringBindingCount] = wire.readCStringBytes(decodeString(""));
			// The first network address read becomes this binding's address
			if(stringTags[stringBindingCount] == TAG_NETWORK_ADDRESS && networkAddress == null){
				// Cursor starts on this slot, so the first nextNetworkAddress call returns a later
				// tag-7 entry rather than this one.
				cursor = stringBindingCount;
				networkAddress = stringValues[stringBindingCount];
				int portDivide = networkAddress.indexOf("");
				if(portDivide == - 1){
					if(endpointId != - 1){
						networkAddress = new StringBuffer().append(networkAddress).append("").append(endpointId).append("").toString();
					}
				}
			}
			stringBindingCount++;
			if(stringBindingCount == MAX_ENTRIES){
				throw new RuntimeException(ErrorMessages.TOO_MANY_STRING_BINDINGS);
			}
			wire.endTrace();
		}
		// Consumes the short that closes the string bindings before the security entries begin.
		wire.readUnsignedShort(decodeString(""),decodeString(""));
		while(wire.position() < securityBindingsBytes - 2)
		{
			wire.beginTrace(decodeString(""));
			authnServices[securityBindingCount] = wire.readUnsignedShort(decodeString(""),decodeString(""));
			authzServices[securityBindingCount] = wire.readUnsignedShort(decodeString(""),decodeString(""));
			principalNames[securityBindingCount] = wire.readCStringBytes(decodeString(""));
			securityBindingCount++;
			if(securityBindingCount == MAX_ENTRIES){
				throw new RuntimeException(ErrorMessages.TOO_MANY_SECURITY_BINDINGS);
			}
			wire.endTrace();
		}
		// Consumes the short that closes the security bindings.
		wire.readUnsignedShort(decodeString(""),decodeString(""));
		wire.endTrace();
	}

	/** The length in bytes that marshalling this <code>StringBindings</code> object to the wire will take. */

	int getWireLength()
	{
		// Each string binding adds its character count plus two, each security binding its
		// character count plus three. Example: one binding "abc" and no security bindings give 4 +
		// 5 = 9.
		int len = 4;
		for(int i = 0;i < stringBindingCount;i++)
		{
			len += 1 + stringValues[i].length() + 1;
		}
		for(int i = 0;i < securityBindingCount;i++)
		{
			len += 2 + principalNames[i].length() + 1;
		}
		return len;
	}

	/** The length in bytes of the string bindings part. */

	private int getStringBindingsLength()
	{
		// Example: bindings "ab" and "xyz" give 4 + 5 + 1 = 10; write sends this as the second
		// header value, which the reading constructor takes as securityOffset.
		int len = 0;
		for(int i = 0;i < stringBindingCount;i++)
		{
			len += 1 + stringValues[i].length() + 1;
		}
		len++; // Terminating zero
		return len;
	}

	/** Writes the string and security bindings to the wire. */

	void write(MarshalStream wire) throws IOException
	{
		wire.beginTrace(decodeString(""));
		// With no string bindings a single zero long is written and any security bindings are left
		// out.
		if(stringBindingCount == 0){
			wire.writeLongField(0L,decodeString(""),decodeString(""));
			wire.endTrace();
			return;
		}
		// The first header value is the total length less two, which the reading constructor takes
		// as numEntries.
		wire.writeShortField(getWireLength() - 2,decodeString(""),decodeString(""));
		wire.writeShortField(getStringBindingsLength(),decodeString(""),decodeString(""));
		for(int i = 0;i < stringBindingCount;i++)
		{
			wire.beginTrace(decodeString(""));
			wire.writeShortField(stringTags[i],decodeString(""),decodeString(""));
			wire.writeString(new StringBuffer().append(stringValues[i]).append("").toString(),decodeString(""));
			wire.endTrace();
		}
		// This zero short closes the string bindings and matches the short the reading constructor
		// consumes after them.
		wire.writeShortField(0,decodeString(""),decodeString(""));
		for(int i = 0;i < securityBindingCount;i++)
		{
			wire.beginTrace(decodeString(""));
			wire.writeShortField(authnServices[i],decodeString(""), decodeString(""));
			wire.writeShortField(authzServices[i],decodeString(""), decodeString(""));
			wire.writeString(new StringBuffer().append(principalNames[i]).append("").toString(),decodeString(""));
			wire.endTrace();
		}
		// This zero short closes the security bindings, matching the final short the reading
		// constructor consumes.
		wire.writeShortField(0,decodeString(""),decodeString(""));
		wire.endTrace();
	}

	/** Decode the obfuscated strings. */

	private static String decodeString(String input)
	{
		final char XOR_MASK[] =
		{
			'n',' ','(','g','('
		};
		char[] data = input.toCharArray();
		for(int i = 0, len = data.length;i < len;i++)
		{
			data[i] ^= XOR_MASK[i % XOR_MASK.length];
		}
		return new String(data);
	}
}
