/*
 * Checks that MappingSettings assigns the children of its root element to its fields by order, not
 * by tag name. The tree is built with XmlElementTest.parse.
 */
package com.lantelio.java2com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;

import org.junit.Test;

public class MappingSettingsTest {

	/** The sections are taken by position; the sixth (extra class path) is optional. */
	@Test
	public void readsSectionsByPosition() throws IOException {
		String sections = "<h>com.x.A</h><ver/><src/><cls></cls><mem></mem>";
		MappingSettings settings = new MappingSettings(XmlElementTest.parse("<s>" + sections + "</s>"));
		assertEquals("com.x.A", settings.classList.text);
		assertEquals("ver", settings.versionInfo.tagName);
		assertEquals("src", settings.sourceInfo.tagName);
		assertEquals("cls", settings.classEntries.tagName);
		assertEquals("mem", settings.memberEntries.tagName);
		// Five children leave the optional sixth section null and the class name list empty.
		assertNull(settings.optionalEntries);
		assertEquals(0, settings.classNames.size());

		// A sixth child becomes optionalEntries, whatever its tag.
		settings = new MappingSettings(XmlElementTest.parse("<s>" + sections + "<cp>lib.jar</cp></s>"));
		assertEquals("lib.jar", settings.optionalEntries.text);
	}
}
