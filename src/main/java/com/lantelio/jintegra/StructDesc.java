/*
 * Builds, once per Java class, the member list and NDR alignment of a structure from its public
 * instance fields, and caches the result in a shared table so that forClass and structAlignment
 * reuse it. Each field becomes a Param whose variant type comes from Variant.vtForClass. Plain
 * classes that would map to VT_DISPATCH become nested records instead.
 */
package com.lantelio.jintegra;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Describes a COM structure (record) mapped to a Java class: one member per
 * public instance field, in declaration order.
 */
class StructDesc
{
	/**
	 * Keyed by Class and only touched inside forClass under its own lock, so each class is
	 * described once even with concurrent callers.
	 */
	private static Hashtable descs = new Hashtable();

	Class targetClass;

	/** The members, null when the class has no public instance fields. */
	Param[] fields;

	/**
	 * Starts at 1, so a structure with no members, or only byte members, keeps byte alignment.
	 */
	private int alignment = 1;

	private StructDesc(Class targetClass)
	{
		this.targetClass = targetClass;
		Vector params = new Vector();
		// Only fields declared by the class itself are taken; inherited public fields are not
		// members.
		Field[] declared = targetClass.getDeclaredFields();
		for (int i = 0; i < declared.length; i++)
		{
			int mod = declared[i].getModifiers();
			if (!Modifier.isPublic(mod) || Modifier.isStatic(mod))
				continue;
			Class type = declared[i].getType();
			int vt = Variant.vtForClass(type);
			// A class that is neither an interface nor a Dispatch is taken as a value structure
			// rather than an object reference.
			if (vt == Variant.VT_DISPATCH && !type.isInterface() && !Dispatch.class.isAssignableFrom(type))
				vt = 36; // VT_RECORD: a nested structure
			Param p = new Param(declared[i].getName(), vt, 0, vt == 36 ? 1 : 8, null, vt == 36 ? type : null);
			p.field = declared[i];
			params.addElement(p);
			// Array members count as 4-byte aligned whatever their element type; others use
			// Marshaller's alignment. The largest wins, so members aligned to 2 and 8 give the
			// structure 8.
			int a = p.isArray() ? 4 : Marshaller.alignmentOf(p);
			if (a > alignment)
				alignment = a;
		}
		// When nothing qualifies, fields stays null rather than an empty array, so callers must
		// check for null.
		if (params.size() > 0)
		{
			fields = new Param[params.size()];
			params.copyInto(fields);
		}
	}

	static StructDesc forClass(Class c)
	{
		synchronized (descs)
		{
			StructDesc desc = (StructDesc) descs.get(c);
			if (desc == null)
			{
				desc = new StructDesc(c);
				descs.put(c, desc);
			}
			return desc;
		}
	}

	/** The NDR alignment of the structure: that of its most aligned member. */
	int getAlignment()
	{
		return alignment;
	}

	static int structAlignment(Class c)
	{
		return forClass(c).getAlignment();
	}
}
