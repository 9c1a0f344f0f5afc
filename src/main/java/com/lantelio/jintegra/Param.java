/*
 * Holds one parameter's or structure field's metadata: the variant type bits, direction flags,
 * array shape and associated user-defined type, with predicates that test those bits. wrap uses
 * reflection to build an instance of the associated class around a remote reference.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

/**
 * Describes one parameter of a COM method, or one field of a structure:
 * its variant type, direction flags and, for user defined types, the
 * associated type.
 */
public class Param
{
	/** Direction flags. */
	static final int IN = 2;
	static final int OUT = 4;
	static final int RETVAL = 16;

	String name;
	int vt;
	int flags;

	/** Dimensions of a fixed size (C style) array, null for other types. */
	int[] fixedArrayDimensions;

	/** Index of the parameter holding the length of this (size_is) array, -1 for none. */
	int arraySizeParamIndex = -1;

	/** TKIND of the associated type of a VT_USERDEFINED (1 record, 3 interface, 4 dispatch, 5 coclass). */
	int assocKind;
	Class assocClass;
	Uuid assocUuid;

	/** The Java field of a structure member. */
	Field field;

	public Param(String name, int vt, int flags, int assocKind, Uuid assocUuid, Class assocClass)
	{
		this.name = name;
		this.vt = vt;
		this.flags = flags;
		this.assocKind = assocKind;
		this.assocUuid = assocUuid;
		this.assocClass = assocClass;
	}

	boolean isIn()
	{
		return (flags & IN) != 0;
	}

	boolean isOut()
	{
		return (flags & OUT) != 0;
	}

	boolean isRetval()
	{
		return (flags & RETVAL) != 0;
	}

	/** True unless the type is VT_BYREF. */
	boolean isByValue()
	{
		return (vt & Variant.VT_BYREF) == 0;
	}

	/** A SAFEARRAY (VT_ARRAY) or a fixed size array. */
	boolean isArray()
	{
		// A fixed-size array counts as an array even when vt lacks the VT_ARRAY bit.
		return (vt & Variant.VT_ARRAY) != 0 || fixedArrayDimensions != null;
	}

	/** Wraps a reference to a remote object in the associated class, which has a constructor taking the reference. */
	Object wrap(StdObjRef objRef) throws IOException
	{
		try
		{
			// Looks up the public constructor that takes a single Object and passes the reference
			// to it; assocClass must be set.
			return assocClass.getConstructor(new Class[] { Object.class }).newInstance(new Object[] { objRef });
		}
		catch (InvocationTargetException e)
		{
			// An IOException from that constructor is rethrown as it is; any other cause is
			// wrapped in a RuntimeException, and so are lookup and access failures caught below.
			if (e.getTargetException() instanceof IOException)
				throw (IOException) e.getTargetException();
			throw new RuntimeException(e.getTargetException());
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
