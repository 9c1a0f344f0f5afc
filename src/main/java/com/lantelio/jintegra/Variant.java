/*
 * Holds one COM automation value with its variant type, and converts it between Java objects and
 * the NDR bytes used on the wire. Writing goes from writeValue or writeTo into writeBody, which
 * handles the by-reference, array and scalar cases and passes arrays on to writeSafeArray. Reading
 * mirrors this through readFrom, readAs, readBody and readSafeArray. Nested variants, BSTRs and
 * interface pointers are written as a pointer id from the stream's nextCallId, followed by their
 * body. coerceArray turns arrays of mixed values into a typed Java array.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Date;

/**
 * A COM VARIANT: a value and its variant type, and its NDR form
 * (MS-OAUT 2.2.29 wireVARIANT, 2.2.30.10 SAFEARRAY), by value, by reference
 * (VT_BYREF) or as a one-dimensional array (VT_ARRAY).
 */
public class Variant
{
	/**
	 * VT_ARRAY and VT_BYREF are flag bits combined with an element type in the low 12 bits, which
	 * the code extracts with vt & 0xFFF.
	 */
	static final int VT_EMPTY = 0, VT_NULL = 1, VT_I2 = 2, VT_I4 = 3, VT_R4 = 4, VT_R8 = 5, VT_CY = 6,
		VT_DATE = 7, VT_BSTR = 8, VT_DISPATCH = 9, VT_ERROR = 10, VT_BOOL = 11, VT_VARIANT = 12,
		VT_UNKNOWN = 13, VT_DECIMAL = 14, VT_I1 = 16, VT_UI1 = 17, VT_UI2 = 18, VT_UI4 = 19, VT_I8 = 20,
		VT_UI8 = 21, VT_INT = 22, VT_UINT = 23, VT_ARRAY = 0x2000, VT_BYREF = 0x4000;

	/** The VT_ERROR value that stands for a missing optional argument. */
	static final long DISP_E_PARAMNOTFOUND = 2147614724L;

	String name;
	/**
	 * May carry the VT_ARRAY or VT_BYREF bits; the marshalling code strips them before it chooses
	 * a layout.
	 */
	int vt;
	Object value;

	/** The value of a VT_ERROR (its SCODE), or the number a variant was built from. */
	long returnValue;

	/** An empty variant, to be read. */
	public Variant(String name)
	{
		this.name = name;
	}

	/**
	 * A variant of the given type; VT_VARIANT takes the type from the value
	 * (the type and value of a Variant, else that of the Java class).
	 */
	public Variant(String name, int vt, Object value)
	{
		this.name = name;
		// Copying from another Variant keeps its type and SCODE, so wrapping a VT_ERROR variant
		// keeps it a missing argument rather than nesting it.
		if (vt == VT_VARIANT && value instanceof Variant)
		{
			Variant v = (Variant) value;
			vt = v.vt;
			value = v.value;
			returnValue = v.returnValue;
		}
		else if (vt == VT_VARIANT)
			vt = value == null ? VT_EMPTY : vtForClass(value.getClass());
		this.vt = vt;
		this.value = value;
		// Only Number values set returnValue; Boolean, String and other values leave it at 0.
		if (value instanceof Number)
			returnValue = ((Number) value).longValue();
	}

	/** A variant of a numeric type (VT_ERROR: an SCODE). */
	public Variant(String name, int vt, long value)
	{
		this.name = name;
		this.vt = vt;
		this.returnValue = value;
		// The low 12 bits pick the Java wrapper, so the flag bits do not change it. E.g. VT_I2
		// with 70000 stores Short 4464 after truncation, while returnValue keeps 70000.
		this.value = fromLong(vt & 0xFFF, value);
	}

	int getVT()
	{
		return vt;
	}

	/**
	 * The Java value: null for VT_EMPTY and VT_NULL, this variant for VT_ERROR
	 * (so that a missing argument stays one), else the value.
	 */
	Object getVARIANT()
	{
		// The flag bits are masked, so a by-reference VT_ERROR also returns the variant itself.
		if ((vt & 0xFFF) == VT_ERROR)
			return this;
		return value;
	}

	/** The variant type a Java class maps to. */
	static int vtForClass(Class c)
	{
		if (c.isArray())
		{
			// An inner array type is replaced by VT_VARIANT, so int[][] maps to VT_ARRAY |
			// VT_VARIANT while int[] maps to VT_ARRAY | VT_I4.
			int elementVt = vtForClass(c.getComponentType());
			return VT_ARRAY | ((elementVt & VT_ARRAY) != 0 ? VT_VARIANT : elementVt);
		}
		if (c == Boolean.class || c == boolean.class) return VT_BOOL;
		if (c == Byte.class || c == byte.class) return VT_UI1;
		// Characters travel as signed 16-bit values, the same as short.
		if (c == Short.class || c == short.class || c == Character.class || c == char.class) return VT_I2;
		if (c == Integer.class || c == int.class) return VT_I4;
		if (c == Long.class || c == long.class) return VT_I8;
		if (c == Float.class || c == float.class) return VT_R4;
		if (c == Double.class || c == double.class) return VT_R8;
		if (c == String.class) return VT_BSTR;
		// Subclasses of Date also map to VT_DATE.
		if (Date.class.isAssignableFrom(c)) return VT_DATE;
		if (c == BigDecimal.class) return VT_DECIMAL;
		if (c == Object.class || c == Variant.class) return VT_VARIANT;
		// Every other class, user classes included, is treated as an object reference.
		return VT_DISPATCH;
	}

	private static Object fromLong(int vt, long v)
	{
		switch (vt)
		{
		case VT_I2: case VT_UI2: return new Short((short) v);
		// Unsigned types go into the signed wrapper of the same width, so VT_UI4 4294967295
		// becomes Integer -1.
		case VT_I4: case VT_UI4: case VT_INT: case VT_UINT: return new Integer((int) v);
		case VT_R4: return new Float((float) v);
		case VT_R8: return new Double((double) v);
		case VT_I1: case VT_UI1: return new Byte((byte) v);
		case VT_BOOL: return Boolean.valueOf(v != 0);
		case VT_EMPTY: case VT_NULL: return null;
		// Covers VT_ERROR, VT_CY, VT_I8, VT_UI8 and any unlisted type, all of which keep the full
		// 64-bit value.
		default: return new Long(v);
		}
	}

	private static long toLong(Object o)
	{
		if (o instanceof Number) return ((Number) o).longValue();
		if (o instanceof Character) return ((Character) o).charValue();
		// True becomes -1, the all-bits-set VARIANT_TRUE, which as a 16-bit field is 0xFFFF.
		if (o instanceof Boolean) return ((Boolean) o).booleanValue() ? -1 : 0;
		// Null and non-numeric values become zero rather than failing.
		return 0;
	}

	/** Writes a VT_EMPTY wireVARIANT. */
	static void writeNull(MarshalStream out) throws IOException
	{
		new Variant(null, VT_EMPTY, null).writeValue(out);
	}

	/** Writes this value as a wireVARIANT (the pointer referent is the caller's). */
	void writeTo(MarshalStream out) throws IOException
	{
		writeValue(out);
	}

	/** Writes the value as its own type (a SAFEARRAY for VT_ARRAY), without a pointer referent. */
	void writeTo(MarshalStream out, String name) throws IOException
	{
		// The flag bits decide the form. An array goes as a bare SAFEARRAY; anything else goes
		// through writeBody with VT_BYREF removed, so no reference pointer is written.
		if ((vt & VT_ARRAY) != 0)
			writeSafeArray(out, vt & 0xFFF, value);
		else
			writeBody(out, vt & ~VT_BYREF, value);
	}

	/** Writes a unique pointer referent and the value as its own type (a SAFEARRAY parameter). */
	void writeNamed(MarshalStream out, String name) throws IOException
	{
		// A null value writes a zero pointer and nothing more; otherwise a fresh id comes before
		// the body.
		out.writeLongField(value == null ? 0L : out.nextCallId(), null, null);
		if (value != null)
			writeTo(out, name);
	}

	/**
	 * Writes the wireVARIANT: size in 8-byte units, reserved, vt, three
	 * reserved shorts, the union discriminant and the union arm.
	 */
	void writeValue(MarshalStream out) throws IOException
	{
		out.writeHeader(8);
		MarshalStream arm = out.newEmptyStream();
		arm.setBaseOffset(-20); // the arm is aligned as if it followed the 20 bytes written first
		arm.writeHeader(8);
		// The union arm is marshalled into a separate stream first, because its length is needed
		// for clSize, which is written before it.
		writeBody(arm, vt, value);
		byte[] bytes = arm.getBytes();
		// clSize counts the 20 fixed bytes plus the arm, rounded up to whole 8-byte units; e.g. a
		// 4-byte arm gives (20+4+7)/8 = 3.
		out.writeLongField((20 + bytes.length + 7) / 8, null, null);
		out.writeLongField(0L, null, null);
		out.writeShortField(vt, null, null);
		out.writeShortField(0, null, null);
		out.writeShortField(0, null, null);
		out.writeShortField(0, null, null);
		// The discriminant repeats the full vt, flag bits included, matching the arm that
		// writeBody chose.
		out.writeLongField(vt, null, null);
		out.writeBytes(bytes, 0, bytes.length, null);
	}

	/** Writes a value of the given type: a union arm of a wireVARIANT, or the body of a typed value. */
	private static void writeBody(MarshalStream out, int vt, Object value) throws IOException
	{
		if ((vt & VT_BYREF) != 0)
		{
			// A by-reference value first writes a pointer id. A by-reference VARIANT then adds a
			// second id before the pointed-to wireVARIANT.
			out.writeLongField(out.nextCallId(), null, null);
			vt &= ~VT_BYREF;
			if (vt == VT_VARIANT)
			{
				out.writeLongField(out.nextCallId(), null, null);
				new Variant(null, VT_VARIANT, value).writeValue(out);
				return;
			}
		}
		if ((vt & VT_ARRAY) != 0)
		{
			// A null array writes a zero pointer and no SAFEARRAY.
			out.writeLongField(value == null ? 0L : out.nextCallId(), null, null);
			if (value != null)
				writeSafeArray(out, vt & 0xFFF, value);
			return;
		}
		switch (vt)
		{
		case VT_EMPTY:
		case VT_NULL:
			break;
		case VT_I2: case VT_UI2: case VT_BOOL:
			// VT_BOOL is written as 16 bits, so true goes as -1 through toLong.
			out.writeShortField((int) toLong(value), null, null);
			break;
		case VT_I4: case VT_UI4: case VT_INT: case VT_UINT: case VT_ERROR:
			out.writeLongField(toLong(value), null, null);
			break;
		case VT_R4:
			// VT_R4 and VT_R8 cast the value to Number, so a null or non-numeric value throws
			// instead of writing zero.
			out.writeFloat(((Number) value).floatValue(), null, null);
			break;
		case VT_R8:
			out.writeDouble(((Number) value).doubleValue(), null, null);
			break;
		case VT_CY: case VT_I8: case VT_UI8:
			out.writeAlignedHyper(toLong(value), null, null);
			break;
		case VT_DATE:
			out.writeDate((Date) value, null);
			break;
		case VT_BSTR:
			// A BSTR always gets a nonzero pointer id, even when the value is null, and
			// writeBstring is then given null.
			out.writeLongField(out.nextCallId(), null, null);
			out.writeBstring(value == null ? null : value.toString(), null);
			break;
		case VT_DISPATCH:
		case VT_UNKNOWN:
			out.writeLongField(value == null ? 0L : out.nextCallId(), null, null);
			if (value != null)
			{
				// The object reference comes from LicenseRegistry and is marshalled for IDispatch
				// or IUnknown, depending on the type.
				Uuid iid = vt == VT_DISPATCH ? ComConstants.IID_IDISPATCH : ComConstants.IID_IUNKNOWN;
				LicenseRegistry.getObjRef2(value, iid, null).marshal(out, iid, false);
			}
			break;
		case VT_DECIMAL:
			out.writeDecimal((BigDecimal) value, null);
			break;
		case VT_I1: case VT_UI1:
			out.writeByteField((int) toLong(value), null, null);
			break;
		case VT_VARIANT:
			// A nested VARIANT writes a complete wireVARIANT, with its own clSize and
			// discriminant.
			new Variant(null, VT_VARIANT, value).writeValue(out);
			break;
		default:
			// Unlisted types fail rather than writing a partial value.
			throw new RuntimeException(ErrorMessages.translate(ErrorMessages.CANNOT_HANDLE_COM_TYPE, null, Integer.toString(vt)));
		}
	}

	/** The SAFEARRAY union type (SF_*, which has the value of the VT_* of its kind) and element size of an element type. */
	private static int[] arrayKind(int vt)
	{
		// Element types collapse by size; e.g. VT_R4 shares the 4-byte kind with VT_I4, and
		// VT_DATE shares the 8-byte kind with VT_I8. The exact element type still goes into
		// cLocks.
		switch (vt)
		{
		case VT_I1: case VT_UI1: return new int[] { VT_I1, 1 };
		case VT_I2: case VT_UI2: case VT_BOOL: return new int[] { VT_I2, 2 };
		case VT_I4: case VT_UI4: case VT_INT: case VT_UINT: case VT_R4: case VT_ERROR: return new int[] { VT_I4, 4 };
		case VT_R8: case VT_CY: case VT_DATE: case VT_I8: case VT_UI8: return new int[] { VT_I8, 8 };
		case VT_BSTR: return new int[] { VT_BSTR, 4 };
		case VT_DISPATCH: return new int[] { VT_DISPATCH, 4 };
		case VT_UNKNOWN: return new int[] { VT_UNKNOWN, 4 };
		default: return new int[] { VT_VARIANT, 16 };
		}
	}

	/** Feature flags: FADF_HAVEVARTYPE and FADF_BSTR / _UNKNOWN / _DISPATCH / _VARIANT. */
	private static int arrayFeatures(int sfType)
	{
		switch (sfType)
		{
		case VT_BSTR: return 0x180;
		case VT_UNKNOWN: return 0x280;
		case VT_DISPATCH: return 0x480;
		case VT_VARIANT: return 0x880;
		default: return 0x80;
		}
	}

	/** Writes the _wireSAFEARRAY of a one-dimensional Java array (lower bound 0) and its elements. */
	private static void writeSafeArray(MarshalStream out, int vt, Object array) throws IOException
	{
		int[] kind = arrayKind(vt);
		int sfType = kind[0];
		int length = Array.getLength(array);
		out.writeLongField(1L, null, null);  // conformance of rgsabound
		out.writeShortField(1, null, null);  // cDims
		out.writeShortField(arrayFeatures(sfType), null, null);
		out.writeLongField(kind[1], null, null); // cbElements
		out.writeLongField((long) vt << 16, null, null); // cLocks: the VARTYPE in its high word
		out.writeLongField(sfType, null, null);
		out.writeLongField(sfType, null, null); // union discriminant
		// For 8-byte kinds the count is doubled, so 3 doubles write 6; other kinds write the
		// element count.
		out.writeLongField(sfType == VT_I8 ? 2L * length : length, null, null);
		// The data pointer is always nonzero, even for an empty array, so readSafeArray always
		// goes on to read the data conformance.
		out.writeLongField(out.nextCallId(), null, null);
		out.writeLongField(length, null, null); // cElements
		out.writeLongField(0L, null, null);     // lLbound
		// Repeats the doubled or plain count from the union arm, as the data's conformance.
		out.writeLongField(sfType == VT_I8 ? 2L * length : length, null, null);
		// Pointer-typed elements are written as a block of ids first, then the bodies, in NDR's
		// deferred-pointer order.
		if (sfType == VT_BSTR || sfType == VT_DISPATCH || sfType == VT_VARIANT || sfType == VT_UNKNOWN)
		{
			for (int i = 0; i < length; i++)
				out.writeLongField(Array.get(array, i) == null && sfType != VT_BSTR ? 0L : out.nextCallId(), null, null);
			for (int i = 0; i < length; i++)
			{
				Object element = Array.get(array, i);
				if (sfType == VT_VARIANT)
					new Variant(null, VT_VARIANT, element).writeValue(out);
				else if (sfType == VT_BSTR)
					out.writeBstring(element == null ? null : element.toString(), null);
				else if (element != null)
				{
					Uuid iid = sfType == VT_DISPATCH ? ComConstants.IID_IDISPATCH : ComConstants.IID_IUNKNOWN;
					LicenseRegistry.getObjRef2(element, iid, null).marshal(out, iid, false);
				}
			}
			return;
		}
		// Scalar elements are written back to back through writeBody with their own type, so a
		// boolean[] writes 16-bit values.
		for (int i = 0; i < length; i++)
			writeBody(out, vt, Array.get(array, i));
	}

	/** Reads a wireVARIANT into this variant. */
	void readFrom(UnmarshalStream in) throws IOException
	{
		// alignEnabled decides whether the stream pads to 8 here and again before the arm,
		// mirroring writeValue.
		if (in.alignEnabled)
			in.alignTo(8);
		// clSize is read and discarded; the arm's length follows from vt.
		in.readUnsignedInt(null, null); // clSize
		in.readUnsignedInt(null, null); // rpcReserved
		vt = in.readUnsignedShort(null, null);
		in.readUnsignedShort(null, null);
		in.readUnsignedShort(null, null);
		in.readUnsignedShort(null, null);
		in.readUnsignedInt(null, null); // union discriminant
		if (in.alignEnabled)
			in.alignTo(8);
		// The full vt, flags included, picks how the arm is read.
		value = readBody(in, vt);
		if (value instanceof Number)
			returnValue = ((Number) value).longValue();
	}

	/** Reads a value of the given type as written by writeTo(MarshalStream, String): the pointer referent is already read. */
	Object readAs(UnmarshalStream in, int vt) throws IOException
	{
		// The stored vt drops VT_BYREF but keeps VT_ARRAY.
		this.vt = vt & ~VT_BYREF;
		if ((vt & VT_ARRAY) != 0)
			value = readSafeArray(in, vt & 0xFFF);
		else
			value = readBody(in, this.vt);
		return value;
	}

	private static Object readBody(UnmarshalStream in, int vt) throws IOException
	{
		if ((vt & VT_BYREF) != 0)
		{
			// Pointer ids are read and discarded; a zero id means null only for arrays, BSTRs and
			// interfaces.
			in.readUnsignedInt(null, null);
			vt &= ~VT_BYREF;
			if (vt == VT_VARIANT)
			{
				in.readUnsignedInt(null, null);
				Variant v = new Variant(null);
				v.readFrom(in);
				// A by-reference VARIANT yields the inner Java value, or the inner Variant when it
				// is a VT_ERROR.
				return v.getVARIANT();
			}
		}
		if ((vt & VT_ARRAY) != 0)
			return in.readUnsignedInt(null, null) == 0 ? null : readSafeArray(in, vt & 0xFFF);
		switch (vt)
		{
		case VT_EMPTY:
		case VT_NULL:
			return null;
		case VT_I2: case VT_UI2:
			return new Short(in.readShort(null, null));
		case VT_BOOL:
			// Any nonzero short is true, so both 1 and -1 read as true.
			return Boolean.valueOf(in.readShort(null, null) != 0);
		case VT_I4: case VT_UI4: case VT_INT: case VT_UINT:
			// Unsigned four-byte types are read as a signed Integer, so 0xFFFFFFFF gives -1.
			return new Integer(in.readInt(null, null));
		case VT_ERROR:
			// Read unsigned into a Long, so SCODEs such as DISP_E_PARAMNOTFOUND keep their
			// positive value.
			return new Long(in.readUnsignedInt(null, null));
		case VT_R4:
			return new Float(in.readFloatValue(null, null));
		case VT_R8:
			return new Double(in.readDouble(null, null));
		case VT_CY: case VT_I8: case VT_UI8:
			return new Long(in.readAlignedLong(null, null));
		case VT_DATE:
			return in.readDate(null);
		case VT_BSTR:
			return in.readUnsignedInt(null, null) == 0 ? null : in.readCountedString(null);
		case VT_DISPATCH:
		case VT_UNKNOWN:
			return in.readUnsignedInt(null, null) == 0 ? null : readObject(in);
		case VT_DECIMAL:
			return in.readDecimal(null);
		case VT_I1: case VT_UI1:
			// Bytes become signed, so 200 reads as -56.
			return new Byte((byte) in.readByte(null, null));
		case VT_VARIANT:
			Variant v = new Variant(null);
			v.readFrom(in);
			return v.getVARIANT();
		default:
			throw new RuntimeException(ErrorMessages.translate(ErrorMessages.CANNOT_HANDLE_COM_TYPE, null, Integer.toString(vt)));
		}
	}

	/** Reads an MInterfacePointer: the local object it references, or the client side object for it. */
	private static Object readObject(UnmarshalStream in) throws IOException
	{
		StdObjRef objRef = new StdObjRef(false, in);
		// A local object registered for the reference comes first; only when there is none is a
		// client-side object built from the interface description for the reference's IID.
		Object obj = LicenseRegistry.resolveObject(objRef);
		return obj == null ? InterfaceDesc.lookup(objRef, objRef.iid) : obj;
	}

	/** The Java array class of the elements of a SAFEARRAY. */
	private static Class elementClass(int vt)
	{
		// Boolean arrays become boolean[], VT_ERROR long[], VT_DATE and BSTR typed object arrays,
		// and every other type Object[].
		switch (vt)
		{
		case VT_I1: case VT_UI1: return byte.class;
		case VT_I2: case VT_UI2: return short.class;
		case VT_BOOL: return boolean.class;
		case VT_I4: case VT_UI4: case VT_INT: case VT_UINT: return int.class;
		case VT_ERROR: case VT_CY: case VT_I8: case VT_UI8: return long.class;
		case VT_R4: return float.class;
		case VT_R8: return double.class;
		case VT_DATE: return Date.class;
		case VT_BSTR: return String.class;
		default: return Object.class;
		}
	}

	/** Reads a _wireSAFEARRAY of the given element type into a Java array (all dimensions in one). */
	private static Object readSafeArray(UnmarshalStream in, int vt) throws IOException
	{
		in.readUnsignedInt(null, null); // conformance
		int dims = in.readUnsignedShort(null, null);
		in.readUnsignedShort(null, null); // fFeatures
		in.readUnsignedInt(null, null);   // cbElements
		in.readUnsignedInt(null, null);   // cLocks
		int sfType = (int) in.readUnsignedInt(null, null);
		in.readUnsignedInt(null, null);   // discriminant
		in.readUnsignedInt(null, null);   // size
		long pointer = in.readUnsignedInt(null, null);
		int length = 1;
		// All dimensions multiply into one flat length and the lower bounds are ignored; e.g.
		// bounds 2 and 3 give a six-element array.
		for (int i = 0; i < dims; i++)
		{
			length *= (int) in.readUnsignedInt(null, null);
			in.readUnsignedInt(null, null); // lLbound
		}
		Object array = Array.newInstance(elementClass(vt), length);
		// A zero data pointer yields an array of the right length, filled with default values.
		if (pointer == 0)
			return array;
		in.readUnsignedInt(null, null); // conformance of the data
		if (sfType == VT_BSTR || sfType == VT_DISPATCH || sfType == VT_VARIANT || sfType == VT_UNKNOWN)
		{
			// All element pointers are read before any body, matching writeSafeArray; null
			// elements keep the array's default.
			long[] pointers = new long[length];
			for (int i = 0; i < length; i++)
				pointers[i] = in.readUnsignedInt(null, null);
			for (int i = 0; i < length; i++)
			{
				if (pointers[i] == 0)
					continue;
				if (sfType == VT_VARIANT)
				{
					Variant v = new Variant(null);
					v.readFrom(in);
					Array.set(array, i, v.getVARIANT());
				}
				else if (sfType == VT_BSTR)
					Array.set(array, i, in.readCountedString(null));
				else
					Array.set(array, i, readObject(in));
			}
			return array;
		}
		// Scalar elements are read with the requested vt, not sfType, so their Java type follows
		// the declared element type.
		for (int i = 0; i < length; i++)
			Array.set(array, i, readBody(in, vt));
		return array;
	}

	/**
	 * Copies an array into a new array of the given component type, converting
	 * numbers and nested arrays.
	 */
	static Object coerceArray(Object array, Class componentType)
	{
		int length = Array.getLength(array);
		Object result = Array.newInstance(componentType, length);
		for (int i = 0; i < length; i++)
		{
			Object element = Array.get(array, i);
			// Nested arrays are converted recursively to the inner component type; e.g. Object[]
			// {Integer 1, Double 2.5} with int.class gives int[] {1, 2}.
			if (componentType.isArray() && element != null)
				element = coerceArray(element, componentType.getComponentType());
			else if (element instanceof Variant)
				element = ((Variant) element).getVARIANT();
			// Only the six listed number types are converted; numbers headed for any other
			// component type pass through unchanged.
			if (element instanceof Number && componentType != element.getClass())
			{
				Number n = (Number) element;
				if (componentType == int.class || componentType == Integer.class) element = new Integer(n.intValue());
				else if (componentType == short.class || componentType == Short.class) element = new Short(n.shortValue());
				else if (componentType == byte.class || componentType == Byte.class) element = new Byte(n.byteValue());
				else if (componentType == long.class || componentType == Long.class) element = new Long(n.longValue());
				else if (componentType == float.class || componentType == Float.class) element = new Float(n.floatValue());
				else if (componentType == double.class || componentType == Double.class) element = new Double(n.doubleValue());
			}
			Array.set(result, i, element);
		}
		return result;
	}
}
