/*
 * Tests XmlElement, which parses a whole element tree from a PushbackReader inside its
 * constructor. Well-formed input is checked through tagName, attributes, text and children.
 * Malformed input must end in a RuntimeException, or in an EOFException when the input stops
 * early.
 */
package com.lantelio.java2com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.io.IOException;
import java.io.PushbackReader;
import java.io.StringReader;

import org.junit.Test;

public class XmlElementTest {

	static XmlElement parse(String xml) throws IOException {
		// The parser reads from a PushbackReader; this one can take back up to two characters.
		return new XmlElement(new PushbackReader(new StringReader(xml), 2));
	}

	/** A prolog is skipped; attributes, nested children, text and empty elements are read. */
	@Test
	public void readsPrologAttributesAndNesting() throws IOException {
		XmlElement root = parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<root a=\"1\" b=\"x y\">\n <child k=\"v\">text</child>\n <empty/>\n"
			+ " <outer><inner>deep</inner></outer>\n</root>");
		assertEquals("root", root.tagName);
		assertEquals("1", root.attributes.get("a"));
		assertEquals("x y", root.attributes.get("b"));
		// Whitespace between child elements adds no children, so root has exactly three.
		assertEquals(3, root.children.size());
		XmlElement child = (XmlElement)root.children.elementAt(0);
		assertEquals("child", child.tagName);
		assertEquals("text", child.text);
		assertEquals("v", child.attributes.get("k"));
		XmlElement empty = (XmlElement)root.children.elementAt(1);
		assertEquals("empty", empty.tagName);
		assertEquals(0, empty.children.size());
		XmlElement inner = (XmlElement)((XmlElement)root.children.elementAt(2)).children.elementAt(0);
		assertEquals("inner", inner.tagName);
		assertEquals("deep", inner.text);
		assertNull(inner.attributes.get("k"));
	}

	/** An unknown entity is refused; one cut off by the end of input is an EOF. */
	@Test
	public void entities() throws IOException {
		expectRuntime("<a>&bogus;</a>");
		expectEof("<a>x&lt");
	}

	/** A '<' decoded from an entity is text, not a tag start (whatever the entity's name). */
	@Test
	public void escapedLessThanIsText() throws IOException {
		// readEntity is overridden to skip to ';' and yield '<' whatever the entity is. The
		// override runs from the superclass constructor during parsing, so it may use only
		// inherited state such as reader and current.
		XmlElement a = new XmlElement(new PushbackReader(new StringReader("<a>x&e;y</a>"), 2)) {
			void readEntity() throws IOException {
				while (reader.read() != ';');
				current = '<';
			}
		};
		assertEquals("x<y", a.text);
		assertEquals(0, a.children.size());
	}

	/** Malformed input: wrong close tag, missing '=', missing name, early end. */
	@Test
	public void errors() throws IOException {
		expectRuntime("<a></b>");
		// First an attribute with no '=' after its name, then an '=' with no name before it.
		expectRuntime("<a x\"1\"/>");
		expectRuntime("<a =\"1\"/>");
		expectEof("<a><b>text");
	}

	static void expectRuntime(String xml) throws IOException {
		try {
			parse(xml);
			fail(xml);
		} catch (RuntimeException expected) {
		}
	}

	static void expectEof(String xml) {
		try {
			parse(xml);
			fail(xml);
		} catch (EOFException expected) {
		} catch (IOException e) {
			// Any other IOException counts as a failure and is reported with its text, so the
			// wrong kind of error cannot pass.
			fail(e.toString());
		}
	}
}
