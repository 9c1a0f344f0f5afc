/*
 * Implements IContainer on the client side by forwarding each call to vtblInvoke, with a fixed
 * vtable slot and the arguments boxed in an Object array. The static block registers an
 * InterfaceDesc for the interface IID once the class loads. It describes each method's Java
 * parameter types and wire parameters, so the marshalling code can find them by IID. Output
 * arguments are passed as one-element arrays. newContainer wraps the returned object in a new
 * proxy.
 */
package com.lantelio.ocxhost;

import com.lantelio.jintegra.AuthInfo;
import com.lantelio.jintegra.AutomationException;
import com.lantelio.jintegra.Dispatch;
import com.lantelio.jintegra.InterfaceDesc;
import com.lantelio.jintegra.MemberDesc;
import com.lantelio.jintegra.Param;
import com.lantelio.jintegra.Uuid;

import java.io.IOException;

/**
 * Client proxy of IContainer: its methods are calls through the interface's
 * vtable (a dual interface: IDispatch takes methods 0 to 6).
 */
public class IContainerProxy extends Dispatch implements IContainer {

	public static final String IID = "";

	static {
		Uuid iid = new Uuid(IID);
		// The MemberDesc entries are listed in the same order as the vtable slots used below, 7 to
		// 10.
		InterfaceDesc.interfaceDescs.put(iid, new InterfaceDesc(iid, IContainer.class, null, 1, new MemberDesc[] {
			new MemberDesc("", new Class[] { String.class }, new Param[] {
				new Param("", 8, 2, 8, null, null),
				new Param("", 16396, 20, 8, null, null) }),
			new MemberDesc("", new Class[] { boolean.class }, new Param[] {
				new Param("", 11, 2, 8, null, null) }),
			new MemberDesc("", new Class[] { int.class, int.class, int.class, int.class }, new Param[] {
				new Param("", 3, 2, 8, null, null),
				new Param("", 3, 2, 8, null, null),
				new Param("", 3, 2, 8, null, null),
				new Param("", 3, 2, 8, null, null) }),
			new MemberDesc("", new Class[] {}, new Param[] {
				new Param("", 16393, 20, 8, null, null) }) }));
	}

	protected String getJintegraVersion() {
		return "";
	}

	/** Creates the container object (class clsid) on a host. */
	public IContainerProxy(String clsid, String host, AuthInfo authInfo) throws IOException {
		super(clsid, IID, host, authInfo);
	}

	/** The container object behind a reference or another client object. */
	public IContainerProxy(Object obj) throws IOException {
		super(obj, IID);
		// Asks the wrapped object for this interface as soon as the proxy is built.
		queryInterface();
	}

	public Object create(String progID) throws IOException, AutomationException {
		// The trailing one-element array holds the call's output argument; the method returns
		// whatever vtblInvoke returns.
		return vtblInvoke("", 7, new Object[] { progID, new Object[1] });
	}

	public void setVisible(boolean value) throws IOException, AutomationException {
		// Primitive arguments are boxed because vtblInvoke takes an Object array.
		vtblInvoke("", 8, new Object[] { new Boolean(value) });
	}

	public void move(int left, int top, int width, int height) throws IOException, AutomationException {
		vtblInvoke("", 9, new Object[] { new Integer(left), new Integer(top), new Integer(width), new Integer(height) });
	}

	public IContainer newContainer() throws IOException, AutomationException {
		Object container = vtblInvoke("", 10, new Object[] { new Object[1] });
		// A null result stays null; otherwise it is wrapped in a new proxy, which runs
		// queryInterface on it.
		return container == null ? null : new IContainerProxy(container);
	}
}
