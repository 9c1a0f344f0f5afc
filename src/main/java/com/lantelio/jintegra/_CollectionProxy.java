/*
 * Describes a COM dispatch interface for collections as a static InterfaceDesc with five members,
 * and registers it when the class loads. findCollectionable tries a fixed list of class names
 * until one can handle the given object, and createEnumVariant wraps that handler's enumeration in
 * a Variant. The Class fields are filled lazily while the static initializers run.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;

/**
 * Dispatch proxy that exposes Java collections as COM enumerations
 */

public class _CollectionProxy extends Dispatch {
	/**
	 * Class names tried in this order, and the first that accepts the object is used.
	 */
	private static final String[] collectionableClasses = {
			decodeString(""),
			decodeString("") };

	/**
	 * Loaded during class initialization. loadClass turns a missing class into
	 * NoClassDefFoundError, which makes initializing this class fail.
	 */
	public static final Class targetClass = _CollectionProxy.targetClassCache == null ? _CollectionProxy.targetClassCache = loadClass(decodeString("")) : _CollectionProxy.targetClassCache;

	/**
	 * Built once during class initialization. Each member's Class array lists its argument types
	 * and each Param array describes its arguments.
	 */
	static InterfaceDesc interfaceDesc = new InterfaceDesc(new Uuid(
			decodeString("")),
			_CollectionProxy.interfaceClassCache == null ? _CollectionProxy.interfaceClassCache = loadClass(decodeString("")) : _CollectionProxy.interfaceClassCache, null,
			7,
			new MemberDesc[] {
					new MemberDesc(decodeString(""),
							new Class[] { _CollectionProxy.collectionClassCache == null ? _CollectionProxy.collectionClassCache = loadClass(decodeString("")) : _CollectionProxy.collectionClassCache }, new Param[] {
									new Param(decodeString(""),
											16396, 2, 8, null, null),
									new Param(decodeString(""), 12, 20, 8,
											null, null) }),
					new MemberDesc(
							decodeString(""),
							new Class[] {
									_CollectionProxy.collectionClassCache == null ? _CollectionProxy.collectionClassCache = loadClass(decodeString(""))
											: _CollectionProxy.collectionClassCache,
									_CollectionProxy.collectionClassCache == null ? _CollectionProxy.collectionClassCache = loadClass(decodeString(""))
											: _CollectionProxy.collectionClassCache,
									_CollectionProxy.collectionClassCache == null ? _CollectionProxy.collectionClassCache = loadClass(decodeString(""))
											: _CollectionProxy.collectionClassCache,
									_CollectionProxy.collectionClassCache == null ? _CollectionProxy.collectionClassCache = loadClass(decodeString(""))
											: _CollectionProxy.collectionClassCache },
							new Param[] {
									new Param(decodeString(""),
											16396, 2, 8, null, null),
									new Param(decodeString(""), 16396, 10, 8,
											null, null),
									new Param(decodeString(""), 16396,
											10, 8, null, null),
									new Param(decodeString(""), 16396, 10,
											8, null, null),
									new Param("", 24, 8, -842150451, null, null) }),
					new MemberDesc(
							decodeString(""),
							new Class[] {},
							new Param[] { new Param(decodeString(""),
									3, 20, 8, null, null) }),
					new MemberDesc(
							decodeString(""),
							new Class[] {
									_CollectionProxy.collectionClassCache == null ? _CollectionProxy.collectionClassCache = loadClass(decodeString(""))
											: _CollectionProxy.collectionClassCache },
							new Param[] {
									new Param(decodeString(""),
											16396, 2, 8, null, null),
									new Param("", 24, 8, -842150451, null, null) }),
					new MemberDesc(
							decodeString(""),
							new Class[] {},
							new Param[] { new Param(
									decodeString(""), 13, 20, 8, null,
									null) }) });

	static {
		// Stores the description under its IID and then registers that IID, so the description can
		// be looked up by IID once this class has loaded.
		InterfaceDesc.interfaceDescs.put(interfaceDesc.iid,
				interfaceDesc);
		InterfaceDesc.register(interfaceDesc.iid);
	}

	/**
	 * These fields have no initializers, so values assigned while the earlier static initializers
	 * ran are kept and not reset.
	 */
	static Class interfaceClassCache;
	static Class targetClassCache;
	static Class collectionClassCache;

	/**
	 * Creates each candidate with its no-argument constructor. Any failure, such as a missing
	 * class, the wrong type, or canHandle throwing, is ignored and the next candidate is tried.
	 * Returns null when none of them accepts.
	 */
	static Collectionable findCollectionable(Object olePObj) {
		for (int i = 0; i < collectionableClasses.length; i++) {
			try {
				Class c = Class.forName(collectionableClasses[i]);
				Collectionable vec = (Collectionable) c.newInstance();
				if (vec.canHandle(olePObj))
					return vec;
			} catch (Throwable t) {
			}
		}
		return null;
	}

	/**
	 * Returns null when no handler accepts the object, so callers must check for that.
	 */
	static Variant createEnumVariant(Object olePObj) throws IOException {
		Collectionable vec = findCollectionable(olePObj);
		if (vec != null) {
			Enumeration en = vec._NewEnum();
			return new Variant(decodeString(""),
					9, new EnumerationWrapper(en));
		}
		return null;
	}

	protected String getJintegraVersion() {
		return ErrorMessages.CONFIG_VERSION;
	}

	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError, so it can be used inside static
	 * field initializers that cannot throw checked exceptions.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * XORs each character with a five-character sequence that repeats, so empty input gives an
	 * empty result.
	 */
	private static String decodeString(String val) {
		char[] valArray = val.toCharArray();
		for (int i = 0, n = valArray.length; i < n; i++) {
			valArray[i] = (char) (valArray[i] ^ "k}]5'".charAt(i % 5));
		}
		return new String(valArray);
	}
}
