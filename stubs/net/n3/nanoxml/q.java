/*
 * Stand-in for NanoXML 2's parser factory (XMLParserFactory) under the renamed name the licence
 * code uses. It hands on to the real NanoXML (be.cyberelf.nanoxml:nanoxml).
 */
package net.n3.nanoxml;

/** Creates parsers. */
public class q {

	private q() {
	}

	/** Returns a new parser (XMLParserFactory.createDefaultXMLParser). */
	public static g a() throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		return new g(XMLParserFactory.createDefaultXMLParser());
	}
}
