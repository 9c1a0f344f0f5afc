/*
 * Stand-in for NanoXML 2's reader (StdXMLReader) under the renamed name the licence code uses.
 * It hands on to the real NanoXML (be.cyberelf.nanoxml:nanoxml).
 */
package net.n3.nanoxml;

import java.io.IOException;
import java.io.InputStream;

/** Creates readers. */
public class m {

	private m() {
	}

	/** Returns a reader of the stream whose system id is the given one. */
	public static IXMLReader a(String systemId, InputStream in) throws IOException {
		StdXMLReader reader = new StdXMLReader(in);
		reader.setSystemID(systemId);
		return reader;
	}
}
