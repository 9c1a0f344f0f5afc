/*
 * Wraps a remote container object by forwarding each public operation to the one IContainerProxy
 * held in the proxy field. That proxy is built either from an address or name with optional
 * authentication, or from an object reference already obtained. The static factories get such a
 * reference from Dispatch and pass it to the reference-taking constructor. Most forwarding methods
 * call fillInStackTrace on a caught exception before rethrowing it. Fixed string literals pass
 * through decode before use.
 */
package com.lantelio.ocxhost;

import com.lantelio.jintegra.Dispatch;
import com.lantelio.jintegra.RemoteObjRef;

public class Container implements RemoteObjRef, IContainer
{
	protected String getJintegraVersion() {
		return decode ("");
	}

    private IContainerProxy proxy = null;

	/**
	 * Returns the same proxy object as getJintegraDispatch, typed as IContainer instead of
	 * Dispatch.
	 */
	public IContainer getAsIContainer() {
		return this.proxy;
	}

	/**
	 * Equality is delegated to the proxy, so the result is false whenever proxy is null, even when
	 * comparing with itself.
	 */
	public boolean equals(Object obj) {
		if (proxy == null) return (false);
		return proxy.equals(obj);
	}

	private static final String emptyKey = "";

	/**
	 * Wraps the reference from Dispatch.getActiveObject through the Container(Object) constructor.
	 */
	public static Container getActiveObject()
	throws com.lantelio.jintegra.AutomationException, java.io.IOException {
		return new Container(com.lantelio.jintegra.Dispatch.getActiveObject(decode ("")));
	}

	public static Container bindUsingMoniker(String s)
	throws com.lantelio.jintegra.AutomationException, java.io.IOException {
		return new Container(com.lantelio.jintegra.Dispatch.bindUsingMoniker(s));
	}

	public Dispatch getJintegraDispatch() {
		return this.proxy;
	}

	
/**
 * The one-argument constructors all chain to the two-argument one, which passes a null authInfo
 * through unchanged.
 */
public Container() 
	throws java.io.IOException, java.net.UnknownHostException {
	this (decode (""), null);
}


	
public Container(String addressOrName) 
	throws java.io.IOException, java.net.UnknownHostException {
	this (addressOrName, null);
}

	
public Container(com.lantelio.jintegra.AuthInfo authInfo) 
	throws java.io.IOException, java.net.UnknownHostException {
	this (decode (""), authInfo);
}

	
public Container(String addressOrName,
				com.lantelio.jintegra.AuthInfo authInfo) 
	throws java.io.IOException, java.net.UnknownHostException {
	this.proxy = new IContainerProxy(decode (""), addressOrName, authInfo);
}

	
/**
 * Wraps an object reference already obtained, such as one returned by Dispatch in the static
 * factories.
 */
public Container (java.lang.Object pIUnknown) 
	throws java.io.IOException {
	this.proxy = new IContainerProxy (pIUnknown);
}

	

public void release () {
	com.lantelio.jintegra.Cleaner.release(proxy);
}

	
public java.lang.Object getPropertyByName (java.lang.String name) 
	throws java.lang.NoSuchFieldException, java.io.IOException,
		com.lantelio.jintegra.AutomationException {
	try {
		return proxy.getPropertyByName(name);
	} catch (com.lantelio.jintegra.AutomationException e) {
		// fillInStackTrace replaces the recorded trace with the current stack, so the rethrown
		// exception appears to come from this wrapper rather than from inside the proxy.
		e.fillInStackTrace();
		throw e;
	} catch (java.lang.NoSuchFieldException e) {
		e.fillInStackTrace();
		throw e;
	}
}

	
public java.lang.Object getPropertyByName (java.lang.String name,
										java.lang.Object indices) 
	throws java.lang.NoSuchFieldException, java.io.IOException,
		com.lantelio.jintegra.AutomationException {
	try {
		return proxy.getPropertyByName(name, indices);
	} catch (com.lantelio.jintegra.AutomationException e) {
		e.fillInStackTrace();
		throw e;
	} catch (java.lang.NoSuchFieldException e) {
		e.fillInStackTrace();
		throw e;
	}
}

	
/**
 * Unlike its neighbours, this forwards directly and leaves any exception's trace untouched.
 */
public java.lang.Object invokeMethodByName (java.lang.String methodName,
										java.lang.Object[] args) 
	throws java.lang.NoSuchMethodException, java.io.IOException,
		com.lantelio.jintegra.AutomationException {
	return proxy.invokeMethodByName(methodName, args);
}

	
public java.lang.Object create (String progID)
	throws java.io.IOException,
		com.lantelio.jintegra.AutomationException {
	try {
		return proxy.create(progID);
	} catch (com.lantelio.jintegra.AutomationException e) {
		e.fillInStackTrace();
		throw e;
	}
}

	
public void setVisible (boolean value)
	throws java.io.IOException,
		com.lantelio.jintegra.AutomationException {
	try {
		proxy.setVisible(value);
	} catch (com.lantelio.jintegra.AutomationException e) {
		e.fillInStackTrace();
		throw e;
	}
}

	
public void move (int left, int top, int width, int height)
	throws java.io.IOException,
		com.lantelio.jintegra.AutomationException {
	try {
		proxy.move(left, top, width, height);
	} catch (com.lantelio.jintegra.AutomationException e) {
		e.fillInStackTrace();
		throw e;
	}
}

	
public IContainer newContainer ()
	throws java.io.IOException,
		com.lantelio.jintegra.AutomationException {
	try {
		return proxy.newContainer();
	} catch (com.lantelio.jintegra.AutomationException e) {
		e.fillInStackTrace();
		throw e;
	}
}

	

// XORs each char with a repeating five-value key
private static final String decode (String s) {
	char chars[] = s.toCharArray();
	for (int i = 0, l = chars.length; i < l; i++) {
		int c;
		// The key cycles every five positions: index 7 gives 7 % 5 = 2, so that char is XORed with
		// 0x27. Because XOR undoes itself, decoding a result again returns the input.
		switch (i % 5) {
			case 0: c = 0x4C; break;
			case 1: c = 0x32; break;
			case 2: c = 0x27; break;
			case 3: c = 0x8; break;
			default: c = 0x36; break;
		}
		int b = chars[i];
		chars[i] = (char) (b ^ c);
	}
	return new String (chars);
}

}
