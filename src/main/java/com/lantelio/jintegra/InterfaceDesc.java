/*
 * Static registry of COM interface descriptions keyed by IID, filled directly through the public
 * interfaceDescs table. getMember maps a vtable method number to a MemberDesc by walking the base
 * chain. Each interface's methods start after all its bases' methods, and the root of the chain
 * starts at 7.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Describes a COM interface implemented by Java objects: its IID, the Java
 * interface, and its methods in vtable order.
 */
public class InterfaceDesc
{
	/** Every known interface, by IID. */
	public static Hashtable interfaceDescs = new Hashtable();

	Uuid iid;
	Class targetClass;

	/** IID of the interface this one derives from, null for IDispatch. */
	Uuid baseInterface;

	/** 7: dispatch only. */
	int typeKind;
	MemberDesc[] members;

	public InterfaceDesc(Uuid iid, Class targetClass, Uuid baseInterface, int typeKind, MemberDesc[] members)
	{
		this.iid = iid;
		this.targetClass = targetClass;
		this.baseInterface = baseInterface;
		this.typeKind = typeKind;
		this.members = members;
	}

	/** Makes the name of a registered interface's Java class the display name of its IID. */
	static void register(Uuid iid)
	{
		// The IID must already be in interfaceDescs, because targetClass is read from its
		// description.
		ComConstants.uuidsToNames.put(iid, forIid(iid).targetClass.getName());
	}

	static InterfaceDesc forIid(Uuid iid)
	{
		return (InterfaceDesc) interfaceDescs.get(iid);
	}

	/** The member with the given method number of the interface with the given IID. */
	static MemberDesc lookupMember(Uuid iid, int methodNumber) throws AutomationException
	{
		InterfaceDesc desc = forIid(iid);
		if (desc == null)
			throw new AutomationException(0x80004002L); // E_NOINTERFACE
		return desc.getMember(methodNumber);
	}

	/** The client side object for a reference to a remote object. */
	static Object lookup(StdObjRef objRef, Uuid iid) throws IOException
	{
		return new Dispatch(objRef, iid == null ? null : iid.toString());
	}

	/** Number of the first method after the ones of the base interfaces (IUnknown and IDispatch take 0 to 6). */
	private int firstMethod()
	{
		// Example: A, with no base and 3 members, starts at 7 (methods 7 to 9); B, based on A with
		// 2 members, starts at 7 + 3 = 10.
		InterfaceDesc base = baseInterface == null ? null : forIid(baseInterface);
		return base == null ? 7 : base.firstMethod() + base.members.length;
	}

	/** The member with the given vtable method number. */
	MemberDesc getMember(int methodNumber)
	{
		int first = firstMethod();
		// Numbers below first belong to a base: on B, number 8 goes to A and yields A's
		// members[1].
		if (methodNumber < first && baseInterface != null)
			return forIid(baseInterface).getMember(methodNumber);
		return members[methodNumber - first];
	}
}
