/*
 * Looks up service implementations through java.util.ServiceLoader, with the requesting class's
 * loader.
 */
package com.lantelio.spi;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Finds the implementation that the program ships for a service interface.
 * The implementations are listed in META-INF/services, one file per service.
 */
public final class Manager {

	private Manager() {
	}

	/**
	 * @param requester the class that asks; its class loader finds the implementation
	 * @param service the service interface
	 * @return a new instance of the shipped implementation, or null where none is shipped
	 */
	public static Object get(Class requester, Class service) {
		// A class loaded by the bootstrap loader has a null loader, so the system class loader is
		// used instead.
		ClassLoader loader = requester.getClassLoader();
		Iterator it = ServiceLoader.load(service, loader != null ? loader : ClassLoader.getSystemClassLoader()).iterator();
		// Only the first provider found is returned and any others are ignored; each call builds a
		// new ServiceLoader and so a fresh instance.
		return it.hasNext() ? it.next() : null;
	}
}
