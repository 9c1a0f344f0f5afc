/*
 * Stand-in for NanoXML 2's parser (IXMLParser) under the renamed name the licence code uses.
 * It hands on to the real NanoXML (be.cyberelf.nanoxml:nanoxml).
 */
package net.n3.nanoxml;

/** An XML parser. */
public class g {

	private final IXMLParser parser;

	g(IXMLParser parser) {
		this.parser = parser;
	}

	/** Sets the reader the document is read from (setReader). */
	public void a(IXMLReader reader) {
		parser.setReader(reader);
	}

	/** Parses the document and returns its root element, an {@link e} (parse). */
	public Object e() throws XMLException {
		return new e((IXMLElement) parser.parse());
	}
}
