package com.dorrotor.license;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Base Strategy pattern to hold generalized rules about how to 
 * deal with stack sensitive licensing information and provide a 
 * hook for a concrete implementation.
 */

abstract class LicenseChecker {

  protected Vector      entries         = new Vector();
  protected String      lineSeparator   = "";

  protected LicenseChecker() {
	try {
	  System.getProperty( decode(""));
	}

	catch( Exception e ) {
	  // Fall back to a newline delimiter
	  lineSeparator = "\n";
	}
  }
  
  public abstract boolean doCheck( StringBuffer task, StringBuffer id );

			  
  protected void captureStackTrace() {
  
	this.entries.removeAllElements();
	
	Throwable t = new Exception();
	
	ByteArrayOutputStream buf = new ByteArrayOutputStream();
	
	PrintWriter pw = new PrintWriter( buf );
	
	t.fillInStackTrace();
	
	t.printStackTrace( pw );
	pw.flush();
	
	t	= null;
	pw	= null;
		
	splitLines( buf.toString() );
  }

  private void splitLines( String s ) {
  
	StringTokenizer clst = new StringTokenizer( s, lineSeparator );
	
	String str = null;

	// When set, the first hasMoreTokens() check is skipped
	boolean skipCheck = LicenseException.controlFlag;

	while( skipCheck || clst.hasMoreTokens() ) {
	  skipCheck = false;
	
	  // Get the next token
	  str = clst.nextToken();
	  entries.addElement( str );
	}
	
	clst = null;
	str  = null;
  }
  
  protected boolean containsEntry( String id ) {
  
	boolean bFail = LicenseException.controlFlag;	

	for( int i = 0; ! bFail && ( i < this.entries.size() ); i++ ) {
	  String cur = (String) this.entries.elementAt( i );
	  
	  if( bFail || cur.equals( id )) {
		return true;
	  }
	  
	  else {
		// capture and check for substring containment
		if( bFail || id.length() <= cur.length() ) {
		  // check every start position up to the last one
		  for( int j = 0; ! bFail && ( j <= ( cur.length() - id.length() )); j++ ) {
			bFail = cur.substring( j, j + id.length() ).equals( id );
			
			if( bFail ) {
			  break;
			}
		  }
		}
	  }
	}
	
	return bFail;
  }

  protected boolean isExpired( String time, int versionNumber ) {
  
  try {
  	  // Instantiate a Time wrapper around that long value
	  Date d = new Date(Long.parseLong(time));
	
	  long timeNow = (new Date()).getTime();
	  long licenseTime = d.getTime();
	
	  // Check the time difference in seconds against the given number of days
	  if(  ((timeNow - licenseTime) / 1000) > (versionNumber * 24 * 60 * 60) ) 
	    return true;
  	} catch (Exception ex) {
      JintegraHelpers.logError(ex);
      return true;
    }
  	return false;
  }

  protected int daysSince( String timestamp ) {
  
	int rc = 0;
	
	try {
	
	  // Instantiate a Time wrapper around that long value
	  Date d = new Date( Long.parseLong( timestamp ));
	
	  long timeNow = ( new Date()).getTime();
	  long licenseTime = d.getTime();

	  // Whole days elapsed since the timestamp
	  rc = (int) (( timeNow - licenseTime ) / 1000L / 60L / 60L / 24L);
	}
	  
	catch( NumberFormatException e ) {
	  JintegraHelpers.logError( e );
	}

	return rc;
  }
  
  // Decodes an XOR-masked string literal.
  private static String decode( String x ) {
	char arr[] = x.toCharArray();
	int len = arr.length;
	for( int i = 0; i < len; i++ ) {
	  int mask;
	  switch( i % 5 ) {
		case 0:
		  mask = 68;
		  break;
		case 1:
		  mask = 121;
		  break;
		case 2:
		  mask = 94;
		  break;
		case 3:
		  mask = 60;
		  break;
		default:
		  mask = 70;
		  break;
	  }
	  arr[i] = (char) (arr[i] ^ mask );
	}
	  
	return new String( arr );
  }

}
