/*
 * Reads each setting from the JVM's current system properties, giving null for an unset name.
 */
package com.lantelio.spi;

/** The default settings source: the JVM's system properties table. */
public class SystemPropertySource implements PropertySource {
	public String getStringProperty(String name) {
		return System.getProperties().getProperty(name);
	}
}
