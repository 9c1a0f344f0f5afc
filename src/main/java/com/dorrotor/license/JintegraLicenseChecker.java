/*
 * Decides whether the library may run by reading a secured list of product licenses from
 * Container. It first looks for a primary license; otherwise it takes an entry whose referenced
 * file containsEntry finds. It then applies version, environment and expiry checks. doCheck drives
 * the whole flow: failure is a LicenseException, and success may print a banner to standard error,
 * call reportCheck and start the daemon thread in run that ends the JVM after two hours. Every
 * string goes through decode, a repeating XOR.
 */
package com.dorrotor.license;

class JintegraLicenseChecker extends LicenseChecker
	implements LicenseLoader, java.io.Serializable, Runnable
{
	
	/**
	 * Shared by both banner methods and cleared once one prints, so at most one banner appears
	 * while this class stays loaded.
	 */
	private static boolean bannerShown = true;
	
	protected JintegraLicenseChecker()
	{
	}
	
	/**
	 * Appends each license's toString to version, and errMess is never written. Every path that
	 * does not throw returns true, so failure shows up as a LicenseException or as a process exit.
	 */
	public boolean doCheck(StringBuffer errMess, StringBuffer version)  {
		try {
		  //This is called to guarantee that the license manager gets loaded
		  new JintegraLicenseManager();
		  // Any exception from the lookup, the casts or the loop lands in the catch below, which
		  // prints three lines and calls System.exit(0).
		  SecureVector products = (SecureVector)Container.getValue(decode(""));
		  for (int i = 0; i < products.size(this); i++) {
				JintegraProductSpecificLicenseImpl prod = (JintegraProductSpecificLicenseImpl)products.elementAt(this, i);
				version.append(prod.toString());
			}
		}
		catch (Exception lme) {
		   System.err.println(decode(""));
		   System.err.println(decode(""));
		   System.err.println(decode(""));
		   System.exit(0);
		}
		
		//
		// First find the primary license if any
		//
		JintegraProductSpecificLicenseImpl primary = null;
		// Null here means no entry had the primary licenseKind, and control drops to the
		// findMatchingProduct fallback further down.
		JintegraProductSpecificLicenseImpl psl = findPrimaryProduct();
		primary = psl;
		//
		// Was there a primary license on the machine?
		//
		if (null != primary) {
		   // Both checks throw rather than return, so a failure aborts doCheck before expiry is
		   // looked at.
		   checkVersion(primary);
		   checkEnvironment(primary);
		   if (primary.license.type.equals(decode(""))) {
			   //
			   // If we are not expired we don't need to continue.
			   //
			   if (!isExpired(primary.license.expiration, primary.instanceCount)) {
				   showDaysRemainingBanner(primary);
				   reportCheck();
				   // Only this branch and the trial fallback below arm the two-hour exit thread.
				   startExitTimer();
				   return true;
			   }
			   else {
				   //
				   // If we are expired we need to look for another matching license
				   //
				   JintegraProductSpecificLicenseImpl trial = findMatchingProduct();
				   if (null == trial) {
					  //
					  // No matching license could be found
					  //
					  throw new LicenseException(decode(""));
				   }
				   else {
  				       // An entry of this kind is rejected even though findMatchingProduct
  				       // accepted it.
  				       if (trial.licenseKind.equals(decode(""))) {
						   String message = decode("");
						   throw new LicenseException(message);
					   }
					   else {
					      if (trial.license.type.equals(decode(""))) {
					   	     if (isExpired(trial.license.expiration, trial.instanceCount)) {
							   throw new LicenseException(decode(""));
					    	 }
					   	     showDaysRemainingBanner(trial);
					   	     startExitTimer();
					   	     return true;
					      }
					   }
				   }
			   }
		   }
		   
		   // Reached by a primary license that is not of the type tested above, and a second type
		   // comparison decides whether the nag banner prints.
		   if (primary.license.type.equals(decode(""))) {
			  showNagBanner(primary);
		   }
		   
		   reportCheck();
		   return true;
		}
		// With no primary license, any entry whose referenced file is found may stand in.
		primary = findMatchingProduct();
		//
		// Was a valid product specific license found?
		//
		if (null == primary) {
			//
			// No valid product specific licenses could be found
			//
		    throw new LicenseException(decode(""));
		}
		else {
			//
			// We got one roll with it
			//
			checkVersion(primary);
			if (primary.licenseKind.equals(decode(""))) {
				String message = decode("");
				throw new LicenseException(message);
			}
			else {
				// Unlike the primary path, this branch never starts the exit timer.
				if (primary.license.type.equals(decode(""))) {
					if (isExpired(primary.license.expiration, primary.instanceCount)) {
						throw new LicenseException(decode(""));
					}
					showDaysRemainingBanner(primary);
				}
				reportCheck();
				return true;
			}
		}
	}

	/**
	 * A linear scan where the first match wins, so list order decides which entry is primary when
	 * several qualify.
	 */
	private JintegraProductSpecificLicenseImpl findPrimaryProduct() {
		SecureVector products = (SecureVector)Container.getValue(decode(""));
		for (int i = 0; i < products.size(this); i++) {
			JintegraProductSpecificLicenseImpl prod = (JintegraProductSpecificLicenseImpl)products.elementAt(this, i);
			if (prod.licenseKind.equals(decode("")))
				return prod;
		}
		return null;
	}

	private void checkVersion(JintegraProductSpecificLicenseImpl prod) {
		// Throws when the license's daysLeft value is below the installed version number as parsed
		// by JintegraHelpers.parseVersion.
		int installedVersion = JintegraHelpers.parseVersion(com.lantelio.jintegra.Version.getVersion());
		if (prod.daysLeft < installedVersion) {
			 String message = decode("")
			   + prod.longName
			   + decode("")
			   + com.lantelio.jintegra.Version.getVersion()
			   + decode("")
			   + decode("");
			 throw new LicenseException(message);
		}
	}
	
	private void checkEnvironment(JintegraProductSpecificLicenseImpl primary) {
		// Case-insensitive, unlike the other type comparisons in this class, which use equals.
		if(primary.license.type.equalsIgnoreCase(decode("")))
		{
		   if (isToolkitPresent()) 
				throw new LicenseException(decode("")); 
		   if (isAgentPresent())
				throw new LicenseException(decode("")); 
		   if (isProxyPresent())
				throw new LicenseException(decode("")); 
		}
	}
	
	/**
	 * Tests presence by loading and initializing the named class. Only ClassNotFoundException
	 * counts as absent, so other linkage errors propagate to the caller.
	 */
	private boolean isToolkitPresent()
	{
		String customizerClassName =  decode("");
	    boolean providerFound = true;
		try
		{
			Class.forName(customizerClassName);
		}
		catch (ClassNotFoundException e)
		{
			providerFound = false;
		}
		return providerFound;
	}
		
	/**
	 * Same test as isToolkitPresent with a different class name.
	 */
	private boolean isAgentPresent()
	{
		String customizerClassName =  decode("")
		  ;
	    boolean providerFound = true;
		try
		{
			Class.forName(customizerClassName);
		}
		catch (ClassNotFoundException e)
		{
			providerFound = false;
		}
		return providerFound;
	}

	/**
	 * Same test as isToolkitPresent with a different class name.
	 */
	private boolean isProxyPresent()
	{
		String customizerClassName =  decode("")
		  ;
	    boolean providerFound = true;
		try
		{
			Class.forName(customizerClassName);
		}
		catch (ClassNotFoundException e)
		{
			providerFound = false;
		}
		return providerFound;
	}

	
	private JintegraProductSpecificLicenseImpl findTrialProduct() {
		SecureVector products = (SecureVector)Container.getValue(decode(""));
		for (int i = 0; i < products.size(this); i++) {
			JintegraProductSpecificLicenseImpl prod = (JintegraProductSpecificLicenseImpl)products.elementAt(this, i);
			if (prod.license.type.equals(decode("")))
				return prod;
		}
		return null;     
	}
	
	
	/**
	 * Only two licenseKind values are considered. For the first, the file name comes from
	 * primaryValue, and otherwise from secondaryValue. The first entry whose file containsEntry
	 * reports is returned.
	 */
	private JintegraProductSpecificLicenseImpl findMatchingProduct() {
		captureStackTrace();
		SecureVector products = (SecureVector)Container.getValue(decode(""));
		for (int i = 0; i < products.size(this); i++) {
			JintegraProductSpecificLicenseImpl prod = (JintegraProductSpecificLicenseImpl)products.elementAt(this, i);
			if (!prod.licenseKind.equals(decode(""))
			    && !prod.licenseKind.equals(decode(""))) {
				continue;
			}
			String secureFile = "";
			if (prod.licenseKind.equals(decode(""))) {
				secureFile = prod.primaryValue;
			}
			else
				secureFile = prod.secondaryValue;
			if (containsEntry(secureFile))
				return prod;
		}
		return null;
	}
	
	private void showNagBanner(JintegraProductSpecificLicenseImpl trial) {
		if (bannerShown) {
		      System.err.println("\n");
			  com.lantelio.jintegra.Banner.printBanner();
			  System.err.println(decode(""));
			  System.err.println(decode(""));
			  System.err.println(decode(""));
			  System.err.println(decode(""));
			  System.err.println(decode(""));
			  bannerShown = false;		   
		}
	}

	private void showDaysRemainingBanner(JintegraProductSpecificLicenseImpl trial) {
		if (bannerShown) {
		      // The result of daysSince is printed between two fixed text pieces.
		      int daysRemaining = daysSince(trial.license.expiration);
		      System.err.println("\n");
			  com.lantelio.jintegra.Banner.printBanner();
			  System.err.println(decode(""));
			  System.err.println(decode(""));
			  System.err.println(decode("") + daysRemaining + decode(""));
			  System.err.println(decode(""));
			  System.err.println(decode(""));
			  System.err.println(decode(""));
			  bannerShown = false;		   
		}
	}
		
	/**
	 * Any Throwable from creating or starting the thread is swallowed, leaving no timer. As a
	 * daemon, the thread does not by itself keep the JVM alive.
	 */
	private void startExitTimer() {
		  try {
			  Thread exit = new Thread(this);
			  exit.setDaemon(true);
			  exit.start();
		  } catch (Throwable t) {}
	}
	
	private void reportCheck() {
		// The checker passes itself to verifyLicense.
		LicenseChecker2 lm2 = new LicenseChecker2();
		lm2.verifyLicense(this);
	}
	
	public void run() {
		try {
		   // 2 × 60 × 60 × 1000 = 7,200,000 ms, which is two hours.
		   long howLong = 2 * 60 * 60 * 1000;
		   Thread.sleep(howLong);
		   System.err.println(decode(""));
		   System.err.println(decode(""));
		   System.err.println(decode(""));
		   System.err.println(decode(""));
		   // An interrupt during the sleep is caught below and skips this exit, so the JVM keeps
		   // running.
		   System.exit(0);
		} catch (Exception e) {}
	}

	/**
	 * Decodes the specified encoded string.
	 * <p>
	 * @param text the encoded string
	 * @return the results
	 */
	private static String decode(String text)
	   {
	      // Each char is XORed with one of five key bytes picked by its index mod 5. For example,
	      // index 7 gives 7 % 5 = 2 and key 0x29, and index 4 falls to the default 0x76. Since XOR
	      // undoes itself, running decode on its own output returns the input.
	      char[] cipher = text.toCharArray();
	      int repeatLen = 5;
	      int len = cipher.length;
	      for(int i = 0; i < len; i++)
	      {
	         int val = cipher[i];
	
	         // XOR with a repeating 5-byte key
	         switch(i % repeatLen)
	         {
	            case 0: val ^= 0x47; break;
	            case 1: val ^= 0x75; break;
	            case 2: val ^= 0x29; break;
	            case 3: val ^= 0x55; break;
	            default: val ^= 0x76; break;
	         }
	
	         cipher[i] = (char)val;
	      }
	
	      return new String(cipher);
   }


}
