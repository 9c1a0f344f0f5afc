/*
 * Stand-in for NanoXML 2's element (IXMLElement) under the renamed name the licence code uses.
 * It hands on to the real NanoXML (be.cyberelf.nanoxml:nanoxml).
 */
package net.n3.nanoxml;

import java.util.Enumeration;
import java.util.Vector;

/** An XML element. */
public class e {

	private final IXMLElement element;

	e(IXMLElement element) {
		this.element = element;
	}

	/** The child elements, each an {@link e} (enumerateChildren). */
	public Enumeration e() {
		Vector children = new Vector();
		for (Enumeration en = element.enumerateChildren(); en.hasMoreElements();) {
			children.addElement(new e((IXMLElement) en.nextElement()));
		}
		return children.elements();
	}

	/** The tag name (getName). */
	public String c() {
		return element.getName();
	}

	/** The text content (getContent). */
	public String o() {
		return element.getContent();
	}

	/** The attribute of that name, or the default (getAttribute). */
	public String e(String name, String defaultValue) {
		return element.getAttribute(name, defaultValue);
	}
}
