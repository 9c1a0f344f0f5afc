package com.dorrotor.license;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Product specific license information.  This class encapsulates the parseLicenseLine() method 
 * to read the fields of a license line and extract relevant license information such as 
 * product, vendor, version, edition, etc.
 */

class JintegraProductSpecificLicenseImpl {
  
  protected String vendor		= "";
  protected String product		= "";
  protected String licenseKind		= "";
  protected String licensee		= "";
  protected JintegraLicenseStruct license		= new JintegraLicenseStruct();
  protected String version		= "";
  protected String owner		= "";
  protected String rawLicenseText	= "";
  protected int instanceCount	= 0;
  protected int daysLeft		= 0;
  protected String seed		= "";
  protected String passphrase		= "";
  protected String shortName		= "";
  protected String longName		= "";
  protected String primaryValue		= "";
  protected String secondaryValue		= "";
  
  /**
   * Default Constructor
   */
  protected JintegraProductSpecificLicenseImpl() {
  }
  
  protected void parseLicenseLine( String ln ) {
  
    boolean fail = LicenseException.controlFlag;
	
	// Keep the raw line in a member variable
	rawLicenseText = ln;

	// Create a tokenizer to process the line
	StringTokenizer st = new StringTokenizer( rawLicenseText, "");
	
	int state = 1;

	// When set, the first hasMoreTokens() check is skipped
	boolean skipCheck = fail;

	while( skipCheck || st.hasMoreTokens() ) {
	  skipCheck = false;
	  
	  String tempStr = st.nextToken();
	  
	  switch( state ){
		case 1: 
		  {
			// The first token must match the transformed vendor/product pair
			if( ! tempStr.equals( JintegraHelpers.transformText( vendor + "" + product ))) {
			  throw new LicenseException( decode(""));
			}
		  }
		  break;

		case 2:	
		  {
			// A token starting with 'T' carries sub-fields
			if( tempStr.charAt( 0 ) == 'T' ) {
			  {
				StringTokenizer st2 = new StringTokenizer( tempStr, "");
				  
				int count = 1;

				{
				  // When set, the first hasMoreTokens() check is skipped
				  boolean skipSubCheck = fail;

				  while( skipSubCheck || st2.hasMoreTokens() ) {
					skipSubCheck = false;

					// Read the next sub-token
					String pairStr = st2.nextToken();
					
					// The first sub-token replaces the token, the second is the instance count
					if( count == 1 ) {
					  tempStr = pairStr;
					}
					
					if( count == 2 ) {
					  try {
						int tmpCount = new Integer( pairStr ).intValue();
						
						instanceCount = tmpCount;
					  }
					  
					  catch ( Exception e ) {
					  }
					  
				  
					}
					
					count += 1;
				  }
				}

				st2 = null;
			  }			
			}

			{
			  this.license.type = tempStr;
			  String s2 = decode(""); 

			  if( tempStr.equalsIgnoreCase( s2 ) ) {
				Container.put( decode(""), new Object());
			  }
			}
		  }
		  break;

		case 3: 
		  
		  // Expiration: either a millisecond timestamp or a long-format US date
		  this.license.expiration = tempStr;  
		  task: 
		  {
			try {
			  // A plain number is already a timestamp
			  Long x = Long.valueOf( tempStr );
			  
			  x = null;
			  break task;
			}
			
			catch ( NumberFormatException e ) {
			}
			
			try {
			  DateFormat f = DateFormat.getDateInstance( DateFormat.LONG, Locale.US );
			  
			  Date exp = f.parse( tempStr );
			  
			  this.license.expiration = exp.getTime() + "";
			  f = null;
			  exp = null;
			}
			
			catch (Exception ex) {
			  break task;
			}
		  }
		  break;

		case 4: 
		  // Version
		  this.license.version = tempStr;		
		  daysLeft = JintegraHelpers.parseVersion( this.license.version );		
		  break;

		case 5: 
		  {
			// Types with an unlimited guard count
			String licenseType = this.license.type;
			String s1 = decode(""); 
			if( licenseType.equalsIgnoreCase( s1 ) || this.license.type.equalsIgnoreCase( decode("")) ) {
			  Container.put( decode(""), new Object());
			  Container.put( decode(""), new Integer( Integer.MAX_VALUE ));
			  Container.put( decode(""), new Object());
			  this.license.guardCount = Integer.MAX_VALUE;
			  break;
			}
			try {
			  {
				if( tempStr.equalsIgnoreCase( "" ) ) {
				  Container.put( decode(""), new Object());
				  Container.put( decode(""), new Integer( Integer.MAX_VALUE ));
				  break;
				}
				
				int guardCount = (new Integer( tempStr )).intValue();
				
				// The guard count is never below 1000
				if( guardCount < 1000 ) {
				  guardCount = 1000;
				}
				
				this.license.guardCount = guardCount;
				
				Container.put( decode(""), new Integer( guardCount ));
			  }
			}
			
			catch ( Exception e ) {
			}
		  }
		  break;

		default: break;
	  }
	  
	  // Ok, the current token has been processed
	  // so move on to the next field.
	  state += 1;
	}
	
	// Wipe out the stringtokenizer parser
	st = null;
	
  }

  public String toString() {
	// Get the date (in Java format) of the expiration date
	Date dat = new Date( Long.parseLong( license.expiration ));

	// Now build the output statement
	String rc = "";
	rc += decode("") + vendor;
	rc += decode("") + product;	
	rc += decode("") + DateFormat.getDateInstance( DateFormat.LONG ).format( dat );
	
	// Add the license type
	rc += decode("") + license.type;
	
	if (instanceCount > 0) {
	  rc += decode("") + instanceCount;
	}

	rc += decode("") + license.version;
	
	if( license.type.equals( decode("")) ) {
	  rc += decode("") + license.guardCount + decode("");
	}
	
	return rc;
  }  

  // Decodes an XOR-masked string literal.
  private static  String decode( String x ) {
	char arr[] = x.toCharArray();
	int len = arr.length;
	for( int i = 0; i < len; i++ ) {
	  int mask;
	  switch( i % 5 ) {
		case 0:
		  mask = 21;
		  break;
		case 1:
		  mask = 77;
		  break;
		case 2:
		  mask = 39;
		  break;
		case 3:
		  mask = 25;
		  break;
		default:
		  mask = 88;
		  break;
	  }
	  arr[i] = (char) (arr[i] ^ mask );
	}
	
	return new String( arr );
  }

}
