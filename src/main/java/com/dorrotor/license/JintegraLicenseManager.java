package com.dorrotor.license;

import java.io.InputStream;

/**
 *
 *	Internal Implementation of the LicenseSource.  Uses the JintegraLicParser
 * to load and manage license data and also creates the ReflectiveLicense
 * object which serves as the internal representation of a license.
 *
 */

class JintegraLicenseManager implements LicenseSource {

	/**
	 * Constructor
	 */
	protected JintegraLicenseManager() {
	}

	/**
	 * Loads the raw license data stored in the designated resource location.
	 */
	public void loadLicenseData() {

		String urlString = JintegraHelpers.getResourceUrl();

		InputStream inStream = JintegraHelpers.openResourceStream();

		if (null == urlString ) {
			throw new LicenseException( decode(""));
		}

		JintegraLicParser parser = new JintegraLicParser();

		// Load the license
		parser.load( urlString, inStream );

		urlString = null;
		inStream  = null;
		parser    = null;
	}

	/**
	 * Creates a ReflectiveLicense from the license entry stored in the
	 * Container.
	 *
	 * @return An instantiated configured ReflectiveLicense.
	 */
	public ReflectiveLicense createLicense() {

		ReflectiveLicense retVal = new ReflectiveLicense();

		LicenseEntry entry = (LicenseEntry) Container.getValue( decode(""));

		Object instance = null;

		try {
			// Instantiate the product specific license object
			instance = Class.forName( entry.provider ).newInstance();

			java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();

			java.io.ObjectOutputStream oos = new java.io.ObjectOutputStream( buf );

			oos.writeObject( instance );

			byte [] tempBytes = buf.toByteArray();

			String serializedByteValue = com.dorrotor.license.Acme.Crypto.a.c( tempBytes );

			JintegraHelpers.transformText( serializedByteValue );

			oos = null;
			buf = null;
			tempBytes = null;

		} catch( Throwable e ) {
			JintegraHelpers.logError( e );
			throw new LicenseException( decode(""));
		}

		// Bind the product specific impl to the
		// ReflectiveLicense object
		retVal.bind( instance, entry.attributeValue);

		return retVal;
	}

	// Decodes an XOR-masked string literal.
	private static String decode( String x ) {
		char arr[] = x.toCharArray();
		int len = arr.length;
		for( int i = 0; i < len; i++ ) {
			int mask;
			switch( i % 5 ) {
				case 0:
					mask = 89;
					break;
				case 1:
					mask = 14;
					break;
				case 2:
					mask = 19;
					break;
				case 3:
					mask = 44;
					break;
				default:
					mask = 13;
					break;
			}
			arr[i] = (char) (arr[i] ^ mask );
		}

		return new String( arr );
	}

}
