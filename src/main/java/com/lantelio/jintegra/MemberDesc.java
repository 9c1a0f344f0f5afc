/*
 * Describes a method or field of an interface by name and parameter types, and binds it to
 * reflection objects through resolve. For a method, resolve sets member from the interface's
 * public methods. On request, for a single non-primitive parameter, it also looks up that
 * parameter class's constructor taking one class loaded by name, and the first of its public
 * methods with a given name. For a field it sets member from the public fields and ignores
 * parameter types.
 */
package com.lantelio.jintegra;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Method;

public class MemberDesc
{
	String name;
	Class[] paramTypes;
	Param[] params;
	Member member;
	boolean isField;
	int modifiers;
	
	Method method;
	Constructor constructor;

	public MemberDesc(String name, Class[] paramTypes, Param[] params)
	{
		this(name,0,paramTypes,params,false);
	}
	public MemberDesc(String name, Class[] paramTypes, Param[] params, boolean isField)
	{
		this(name,0,paramTypes,params,isField);
	}	
	public MemberDesc(String name,int modifiers, Class[] paramTypes, Param[] params)
	{
		this(name,modifiers,paramTypes,params,false);
	}
	/**
	 * The other constructors chain here with modifiers 0 and isField false as defaults.
	 */
	public MemberDesc(String name,int modifiers, Class[] paramTypes, Param[] params, boolean isField)
	{
		this.name = name;
		this.paramTypes = paramTypes;
		this.params = params;
		this.isField = isField;
		this.modifiers = modifiers;
		
	}	
	public synchronized void resolve(Class iface, boolean alsoDoSecondEffort)
		throws NoSuchMethodException, NoSuchFieldException
	{  
		if (!this.isField)
		{
			member = iface.getMethod(name, paramTypes);
			// A method missing from the interface already ended resolution with
			// NoSuchMethodException above.
			if (!alsoDoSecondEffort || paramTypes.length != 1 || paramTypes[0].isPrimitive())
				return;

			// for a single object parameter, also look up a constructor
			// and a matching method of the parameter's class
			try
			{
				// The argument class is loaded once and cached in a static field shared by all
				// instances. If no such constructor exists, constructor and method keep their
				// previous values and resolve still succeeds.
				constructor = paramTypes[0].getConstructor(new Class[] {constructorArgClass==null
					? (constructorArgClass = loadClass(decode(""))) : constructorArgClass});

				Method[] methods = paramTypes[0].getMethods();
				for (int idx=0;idx<methods.length;idx++)
				{						
					// getMethods has no fixed order, so with overloads the chosen method is
					// whichever match comes first.
					if (methods[idx].getName().equals(decode("")))
					{
						method = methods[idx];
						return;
					}
				}
			}
			catch (NoSuchMethodException f) {}
			return;
		}
		member = iface.getField(name);
	}

	public String toString()
	{
		if (paramTypes == null)
			return name + "";
		
		// Builds the name followed by each parameter type's string form, with a separator between
		// types.
		String sig = name + "";
		for (int idx=0;idx<paramTypes.length;idx++)
		{
			if (idx!=0) sig += decode("");
			sig += paramTypes[idx];
		}
		sig += "";
		return sig;
	}
	
	/**
	 * Wraps the checked ClassNotFoundException in NoClassDefFoundError so resolve need not declare
	 * it.
	 */
	static Class loadClass(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
  private static String decode(String value)
  {
    char[] charArray = value.toCharArray();
    int length = charArray.length;
    for (int aIdx=0;aIdx<length;aIdx++)
    {
      int c = charArray[aIdx];
      switch (aIdx %5)
      {
        case 0 :
        {
          c^=78;
          break;
        }
        case 1 :
        {
          c^=99;
          break;
        }
        case 2 :
        {
          c^=61;
          break;
        }
        case 3 :
        {
          c^=27;
          break;
        }
        default :
        {
          c^=114;
          break;
        }
      }
      charArray[aIdx]=(char)c;
    }
    return new String(charArray);
  }
  
	static Class constructorArgClass;


}
