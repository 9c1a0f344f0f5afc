/*
 * Bridges COM sinks to a Java event source. exportObject wraps each incoming sink reference in a
 * stub Dispatch built by reflection, hands it to the target through registerMethod and files it
 * under a numeric id. releaseDispatch undoes this through releaseMethod. The dispatches table is
 * shared with enumerateRefs, which keeps one cursor per caller-supplied context in enumerators
 * until resetEnumerator drops it.
 */
package com.lantelio.jintegra;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Holds the dispatches exported on behalf of a target object, together with the methods
 * used to register and release them on that target.
 */
final class ConnectionPointProxy {
	Object target;
	Method registerMethod;
	Method releaseMethod;
	/**
	 * Dispatches keyed by Long id: filled by exportObject, emptied by releaseDispatch and read by
	 * enumerateRefs.
	 */
	Hashtable dispatches = new Hashtable();
	Uuid iid;
	Hashtable enumerators = new Hashtable();
	Object wrapped;
	/**
	 * Static, so ids are unique across every proxy in the JVM; the first id handed out is 1.
	 */
	static long nextId = 1;
	
	Object getWrapped() {
		return wrapped;
	}
	
	Uuid getIid() {
		return iid;
	}
	
	/**
	 * Dispatch constructor
	 */
	Constructor dispatchConstructor;

	ConnectionPointProxy(Object target, Method registerMethod, Method releaseMethod, Class stubClass, Object wrapped, Uuid iid)
		throws NoSuchMethodException {
		this.target = target;
		this.registerMethod = registerMethod;
		this.releaseMethod = releaseMethod;			
		this.wrapped = wrapped;
		this.iid = iid;
		// The stub constructor's argument type is resolved once and kept in a static field for
		// every later proxy. stubClass must declare a public constructor that takes it, or
		// getConstructor throws NoSuchMethodException.
		if(constructorArgClass==null)
			constructorArgClass = loadClass(decode(""));
		this.dispatchConstructor =
			stubClass.getConstructor(new Class[] { constructorArgClass });
	}

	ConnectionPointProxy(Object target, Method registerMethod, Method releaseMethod, String stubClass, Object wrapped, Uuid iid)
		throws ClassNotFoundException, NoSuchMethodException {
		this(target, registerMethod, releaseMethod, Class.forName(stubClass + decode("")), wrapped, iid);
	}

	/**
	 * Wraps the given object reference in a new dispatch, registers that dispatch with the
	 * target and returns the id under which it is stored.
	 */
	long exportObject(StdObjRef clientObjref) throws IllegalAccessException, InstantiationException, InvocationTargetException {
		Object[] regArgs=new Object[1];
		regArgs[0] = clientObjref;
		Dispatch newDispatch = (Dispatch)dispatchConstructor.newInstance(regArgs);		
		try {
			// queryInterface swaps the dispatch's reference for one of its own interface. If that
			// yields a different reference object, the original client reference is no longer held
			// here, so it is released.
			newDispatch.queryInterface();
			if (newDispatch.getObjRef()!=clientObjref) {
				Cleaner.release(clientObjref);
			}			
			
		}
		catch(java.io.IOException e) { /* a failure here is ignored */ } 
		
		// register the new dispatch with the target
		regArgs[0] = newDispatch;
		// Registration happens before an id is taken, so if the target's register method throws,
		// nothing is stored and no id is used.
		registerMethod.invoke(target, regArgs);
		// store it for later reference
		long id=nextId++;
		dispatches.put(new Long (id), newDispatch);
		return id;
	}	

	Dispatch releaseDispatch(long dispatchId) throws IllegalAccessException, InvocationTargetException {
		Dispatch disp=(Dispatch)dispatches.remove(new Long (dispatchId));
		Object[] regArgs=new Object[1];
		regArgs[0] = disp;
		// unregister the dispatch with the target
		releaseMethod.invoke(target, regArgs);
		// release the dispatch's object reference
		Cleaner.release(disp);
		return disp;
	}
	
	/**
	 * Fills the arrays with the next stored dispatches for the given context and returns how
	 * many entries were filled.
	 */
	int enumerateRefs(Object context, long[] dispatchIds, StdObjRef[] objrefs) throws java.io.IOException {
		// Each context gets its own enumeration of the keys, created on its first call and kept
		// between calls, so each call continues where the previous one stopped.
		Enumeration keys=(Enumeration)enumerators.get(context);
		if(keys==null) {
			keys=dispatches.keys();
			enumerators.put(context, keys);
		}

		// Example: with arrays of length 4 and 6 stored dispatches, the first call fills 4 and
		// returns 4, the second fills 2 and returns 2, and later calls return 0 until
		// resetEnumerator removes the cursor.
		for(int i=0;i<dispatchIds.length;i++) {
			if(!keys.hasMoreElements())
				return i;
			Long l=(Long)keys.nextElement();
			dispatchIds[i]=l.longValue();
			objrefs[i]=((Dispatch)dispatches.get(l)).getObjRef();
		}
		return dispatchIds.length;
	}
	
	void resetEnumerator(Object context) {
		enumerators.remove(context);
	}

	
	static Class constructorArgClass;
	
	static Class loadClass(String name)
	{
	        try
	        {
	                return Class.forName(name);
	        }
	        catch(ClassNotFoundException cnfex)
	        {
	                throw new NoClassDefFoundError(cnfex.getMessage());
	        }
	}
	
  private static java.lang.String decode(java.lang.String text) {
  	char[] chars = text.toCharArray();
  	int index, length;
  	for (index=0, length=chars.length;index < length;index++) {
  		int key, slot=index%5;
  			switch (slot) {
  				case 0:
  					key = 15;
  					break;
  				case 1:
  					key = 15;
  					break;
  				case 2:
  					key = 106;
  					break;
  				case 3:
  					key = 7;
  					break;
  				default:
  					key = 113;
  			}
  			chars[index] = (char)(chars[index] ^ key);
  		}
  	return new java.lang.String(chars);
  }
  
}
