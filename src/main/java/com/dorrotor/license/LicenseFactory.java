package com.dorrotor.license;

import com.lantelio.spi.License;

import java.util.Hashtable;

public class LicenseFactory {

  // The license cache
  protected static Hashtable licenseCache = new Hashtable();

  protected static final String licenseSuffix = ""; 
  protected static final String licensePrefix = "";

  /**
   * Gets the license given the license class instance.  The cache key is
   * derived from the class name.
   *
   * @exception LicenseException thrown to indicate that the license could
   *		not be loaded.
   *
   * @see LicenseException
   *
   * @param cl the license class instance
   *
   * @return License
   */
  public static License getLicense( Class cl ) {
	try {
	  return loadLicense( cl );
	}
	catch( Throwable e ) {
	  JintegraHelpers.logError( e );
	  
	  if( e instanceof LicenseException ) {
		throw new LicenseException( e.getMessage());
	  }
	  else {
		throw new LicenseException( decode(""));
	  }
	}
  }

  /**
   * Loads the license from the licensing environment.
   *
   *
   * @exception LicenseException thrown to indicate that the license could
   *		not be loaded.
   *
   * @see LicenseException
   *
   * @param cl the license class instance
   *
   * @return License, or null if the class is not a supported one
   */
  private static License loadLicense( Class cl ) {
	synchronized( licenseCache ) {
	
	  String cln = cl.getName();
	  String licenseKey = cln.substring( 0, cln.lastIndexOf( ""));
	  
	  ReflectiveLicense licenseObject = (ReflectiveLicense) licenseCache.get( licenseKey );
	  
	  if( null != licenseObject ) {
	 	return licenseObject;
	  }
	  
	  try {
	  
		LicenseSource licenseSource = null;

		if( licenseKey.equals( decode("")) || licenseKey.equals( decode(""))) {
		  licenseSource = LicenseFactory2.createLicenseManager( decode(""));
		  licenseSource.loadLicenseData();
		}
		else {
		  return null;
		}

		licenseObject = licenseSource.createLicense();
		
		licenseCache.put( licenseKey, licenseObject );
	  }
	  
	  catch( Throwable e ) {
		JintegraHelpers.logError( e );
	  
		if( e instanceof LicenseException ) {
		  throw new LicenseException( e.getMessage());
		}
		else {
		  throw new LicenseException( decode(""));
		}
	  }
	  
	  return licenseObject;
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
		  mask = 13;
		  break;
		case 1:
		  mask = 30;
		  break;
		case 2:
		  mask = 127;
		  break;
		case 3:
		  mask = 93;
		  break;
		default:
		  mask = 84;
		  break;
	  }
	  arr[i] = (char) (arr[i] ^ mask );
	}
	
	return new String( arr );
  }
  
}
