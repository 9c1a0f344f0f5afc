/*
 * Adapts a COM enumerator to java.util.Enumeration. Each fetchNext call invokes vtable slot 3,
 * asks for one element, and returns null when nothing came back or an IOException occurred. When
 * prefetch is on (read from PropertyLookup when the class loads), one element is held ahead, so
 * hasMoreElements reports the real end. When it is off, hasMore stays true until nextElement finds
 * nothing and throws.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * An implementation of an Enumeration that wraps a COM Enumeration.This class
 * is an implementation detail and there will be no need for users to use it
 * directly.
 * 
 */

public class VariantEnumeration extends Dispatch implements Enumeration {
	private boolean hasMore = true;
	private Object pending = null;
	static boolean prefetch = false;

	static {
		try {
			// Failures of this load are ignored, so class initialization goes on to read the
			// prefetch setting.
			Class.forName(decodeString(""));
		} catch (Throwable t) {
		}
		prefetch = PropertyLookup.isEnumerationPrefetch();
	}

	protected String getJintegraVersion() {
		return ErrorMessages.INTERNAL_VERSION;
	}

	public VariantEnumeration(Object newolePEnum) throws IOException {
		super(newolePEnum, decodeString(""));
		// Fetches the first element now, so an empty enumerator reports false from its very first
		// hasMoreElements call.
		if (prefetch) {
			pending = fetchNext();
			hasMore = (pending != null);
		}
	}

	public boolean hasMoreElements() {
		return hasMore;
	}

	public Object nextElement() throws NoSuchElementException {
		if (!hasMore)
			throw new NoSuchElementException();
		Object o = fetchNext();
		// Returns the element held earlier and keeps the new one. For example, with A and B: the
		// constructor holds A, the first call fetches B and returns A, and the second call fetches
		// null, returns B and sets hasMore to false.
		if (prefetch) {
			Object tmp = pending;
			pending = o;
			if (o == null)
				hasMore = false;
			return (tmp);
		} else if (o != null)
			return (o);
		// Without prefetch, the end is found only here, so callers that check hasMoreElements
		// still get this exception once.
		hasMore = false;
		throw new NoSuchElementException();
	}

	private Object fetchNext() {
		Object[] result = { null };
		Object[] rgVar = { null };
		// The one-element arrays act as out-parameters that vtblInvoke fills.
		int[] pceltFetched = { 0 };
		Object[] params = { new Integer(1), // celt
				rgVar, // rgVar
				pceltFetched, // pceltFetched
				result, // return val
		};
		try {
			vtblInvoke(decodeString(""), 3, params);
			if (pceltFetched[0] == 0)
				return (null);
			// An element delivered as an array is unwrapped to its first entry.
			if (rgVar[0] instanceof Object[])
				return (((Object[]) rgVar[0])[0]);
			return (rgVar[0]);
		} catch (IOException e) {
			return null;
		}
	}

	private static String decodeString(String val) {
		char[] valArray = val.toCharArray();
		for (int i = 0, n = valArray.length; i < n; i++) {
			valArray[i] = (char) (valArray[i] ^ "{aNm2".charAt(i % 5));
		}
		return new String(valArray);
	}

}
