/*
 * Guards a Vector by making every query and every add take an extra caller argument, which
 * checkEntryType requires to be a LicenseLoader before the stored vector is touched. A wrong
 * caller gets a RuntimeException. The vector is never returned, though elements() hands out an
 * Enumeration over it.
 */
package com.dorrotor.license;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Wraps a Vector so that the underlying vector is never handed out.  Every
 * access must pass a LicenseLoader as the caller, otherwise it is rejected.
 *
 */

class SecureVector {

	/**
	 * Set by each constructor, so it is never null after construction.
	 */
	private Vector storage = null;
	
	protected SecureVector() {
		storage = new Vector();
	}
	
	protected SecureVector( int initialCapacity ) {
		storage = new Vector( initialCapacity );
	}
	
	protected SecureVector( int initialCapacity, int capacityIncrement ) {
		storage = new Vector( initialCapacity, capacityIncrement );
	}

	protected int size(Object o) {
		checkEntryType( o );
		return storage.size();
	}
	
	protected boolean isEmpty(Object o) {
		checkEntryType( o );
		return storage.isEmpty();
	}
	
	protected Enumeration elements(Object o) {
		checkEntryType( o );
		return storage.elements();
	}
	
	protected Object elementAt(Object o, int i) {
		checkEntryType( o );
		return storage.elementAt( i );
	}
	
	/**
	 * Only caller is checked; the stored object o may be anything, including null.
	 */
	protected void addElement( Object caller, Object o ) {
		checkEntryType( caller );
		storage.addElement( o );
	}
	
	private void checkEntryType( Object o ) {
		// A null caller fails instanceof and is rejected like any other non-LicenseLoader.
		if( o instanceof LicenseLoader ) {
		} else {
			throw new RuntimeException( decode(""));
		}
	}
	
	// Decodes an XOR-masked string literal.
	private static String decode( String x ) {
		char arr[] = x.toCharArray();
		int len = arr.length;
		for( int i = 0; i < len; i++ ) {
			int mask;
			switch( i % 5 ) {
				case 0:
					mask = 115;
					break;
				case 1:
					mask = 34;
					break;
				case 2:
					mask = 120;
					break;
				case 3:
					mask = 8;
					break;
				default:
					mask = 31;
					break;
			}
			// XOR with the mask for position i % 5 is its own inverse, so decoding twice gives
			// back the input.
			arr[i] = (char) (arr[i] ^ mask );
		}

		return new String( arr );
	}

}
