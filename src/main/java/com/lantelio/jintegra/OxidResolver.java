package com.lantelio.jintegra;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Handles the requests received on the OXID resolver interface.
 */

final class OxidResolver {
	private  static final Uuid resolverUuid = new Uuid(decode(""));
	
    OxidResolver() {
    }
    
    int counter = 117669;
    static boolean registered=false;
    
    static boolean started=false;
    static OxidResolver instance = new OxidResolver();
    static LicenseRegistry oxidTable;

	static final long localOxid=7021788454466775370L;
	
	private static StringBindings bindings;
	private static Hashtable sets;
	static Uuid localUuid;
	
	private static Hashtable pending;
	
	static {
		String [] sb;
		ConnectionHandlerImpl.initialize(-1);
		bindings= new StringBindings();		
		sb=ConnectionHandlerImpl.getStringBindings();
		for (int x=0; x<sb.length; x++)
			bindings.addStringBinding(7, sb[x]);
		
        bindings.addSecurityBinding(10, 65535, "");
        bindings.addSecurityBinding(0, 0, "");
		
		oxidTable= new LicenseRegistry(bindings);
		sets = new Hashtable();
		localUuid=new Uuid();
		pending = new Hashtable();
	}
	

	/**
	 * Returns the host's StringBindings.
	 *
	 * @return the host's bindings
	 */
	static StringBindings getBindings() {
		return bindings;
	}

	/**
	 * Handles one request by its operation number and sends either the reply or an error status
	 * back over the connection.
	 */
		
	void handleRequest (ServerConnection conn,
						UnmarshalStream in,
						int opnum,
						long callId,
						int p_cid,
						Uuid objectUuid,
						Uuid causalityId,
						int authLevel,
						final java.io.PrintStream logger) {
		try {
			MarshalStream out = new MarshalStream(true,logger);
			out.setAlignmentEnabled(true);

			switch (opnum) {
				case 0: handleResolve(in, out, false); break;
				case 2: handleAddRemove(in, out); break;
				case 1: handleSetRequest(in, out); break;
				case 4: handleResolve(in, out, true); break;
				case 3: in.beginTrace(decode("")); in.endTrace(); // this request carries no parameters
					out.beginTrace(decode(""));
					out.writeLongField(0L, decode(""), decode(""));
					out.endTrace();
					break;
				default: Log.log(Log.LEVEL_DEBUG, ErrorMessages.translate(ErrorMessages.IOXID_RESOLVER_METHOD_NOT_IMPLEMENTED, Integer.toString(opnum)));
					throw new ErrorStatusException(0x6d1L);
			}
			conn.sendFragments(out, callId, p_cid, 0L);
		} catch(ErrorStatusException ex) {
				conn.sendResponse(ex, callId, p_cid);
		} catch(java.io.IOException ioex) {
				conn.sendResponse(new ErrorStatusException(0x8001FFFFL), callId, p_cid); // RPC_E_UNEXPECTED
		}
	}

	static void init(java.io.PrintStream out) {
	}
	

        
	/**
	 * Looks up the set with the given id and touches every object in it.
	 *
	 * @param in a DCE input stream
	 * @param out a DCE output stream
	 */
	private void handleSetRequest(UnmarshalStream in, MarshalStream out) throws java.io.IOException {
		in.beginTrace(decode(""));
		long setid = in.readAlignedLong(decode(""), decode(""));
		in.endTrace();
		
		Vector set = (Vector)sets.get(new Long(setid));
		
		out.beginTrace(decode(""));
		if (set == null) {
			Log.log(Log.LEVEL_ERROR, ErrorMessages.translate(ErrorMessages.REQUEST_RECEIVED_ON_UNKNOWN_SET, decode(""), Long.toString(setid)));			
			out.writeLongField(1L, decode(""), decode(""));
			out.endTrace();
			return;
		}
		
		touchSet(setid, set);
		out.writeLongField(0L, decode(""), decode(""));
		out.endTrace();
	}

	
	private void touchSet(long cookie, Vector set) {
	    
		for(Enumeration enum1 = set.elements(); enum1.hasMoreElements();) {
			Long oid = (Long)enum1.nextElement();
			ComObjectProxy proxy = LicenseRegistry.findByOid(oid);
			if (proxy!=null)
				proxy.touch();
		}
	}
	
	/**
	 * Adds and removes object ids in a set, creating the set when needed, and writes the set id
	 * back.
	 *
	 * @param in a DCE input stream
	 * @param out a DCE output stream
	 */
	private void handleAddRemove(UnmarshalStream in, MarshalStream out) throws java.io.IOException {
		// read parameters for this request
		SetInfo info = new SetInfo();
		info.readVectors(in);
		
		long cookie = info.getCookie();
		Vector set = null;
		
		// a zero cookie starts a new set
		if (cookie == 0) {
			set = new Vector();
			synchronized (sets) {
				cookie = System.currentTimeMillis();
				while (sets.containsKey(new Long(cookie)))
					cookie++;
				sets.put(new Long(cookie), set);
			}
		}
		else {
			set = (Vector)sets.get(new Long(cookie));
			if (set == null) {
				Log.log(Log.LEVEL_ERROR, ErrorMessages.translate(ErrorMessages.REQUEST_RECEIVED_ON_UNKNOWN_SET_CREATING_IT, decode(""), Long.toString(cookie)));
				set = new Vector();
				sets.put(new Long(cookie), set);		
			}
		}
		
		// additions are applied and touched before the deletions
		Vector addObj = info.getAdd();
		Vector delObj = info.getDel();
		for (Enumeration addEnum = addObj.elements(); addEnum.hasMoreElements();) {
			set.addElement(addEnum.nextElement());
		}		
		touchSet(cookie, set);
		for (Enumeration delEnum = delObj.elements(); delEnum.hasMoreElements();) {
			set.removeElement(delEnum.nextElement());
		}		
				
		// return parameters for this request
		info.setCookie(cookie);		
		info.writeHeader(out, 0L);
		
		
	}


	/**
	 * ResolveOxid Method. This method retrieves the binding for the specified OXID.
	 *
	 * @param in a DCE input stream
	 * @param out a DCE output stream
	 * @param pingSupport flag that adds the version record to the reply
	 */
	private void handleResolve(UnmarshalStream in, MarshalStream out, boolean pingSupport) throws java.io.IOException {
	    
		String iname = decode("") + (pingSupport ? "" : "") + decode("");

		StringBindings binding;

		in.beginTrace(iname+decode(""));
		long oxid = in.readAlignedLong(decode(""), decode(""));
		int numRequestProtSeq = in.readUnsignedShort(decode(""), decode(""));
		in.readUnsignedInt(decode(""), decode(""));		

		for (int i=0; i< numRequestProtSeq; i++)
		    // not used
			in.readUnsignedShort(decode(""), decode("")+i+"");
		in.endTrace();


		out.beginTrace(iname+decode(""));
		long xid=0;


		if ((oxid!=LicenseRegistry.getStartTime())
		&& (oxid != localOxid)
		) Log.log(Log.LEVEL_ERROR,ErrorMessages.translate(ErrorMessages.REQUEST_RECEIVED_FOR_UNKNOWN_OXID, iname, Long.toHexString(oxid)));
		binding=LicenseRegistry.getHost();
		out.writeLongField(out.nextCallId(), decode(""), decode(""));
    	out.writeLongField((binding.getWireLength() - 2), decode(""), decode(""));
        
        
        binding.write(out);
        out.writeUuid(LicenseRegistry.getLocalUuid(), decode(""));
        out.writeLongField(1L, decode(""), decode(""));
		if (pingSupport) {
		    out.beginTrace(decode(""));
        	out.writeShortValue(5, decode(""), decode(""));
        	out.writeShortValue(2, decode(""), decode(""));
            out.endTrace();
		}
		out.writeLongField(xid, decode(""), decode(""));
		out.endTrace();
	}
	


  private static java.lang.String decode(java.lang.String text) {
  	
  	char[] chars = text.toCharArray();
  	int index, length;
  	for (index=0, length=chars.length;index < length;index++) {
  		int key, slot=index%5;
  			switch (slot) {
  				case 0:
  					key = 14;
  					break;
  				case 1:
  					key = 85;
  					break;
  				case 2:
  					key = 124;
  					break;
  				case 3:
  					key = 21;
  					break;
  				default:
  					key = 28;
  			}
  			chars[index] = (char)(chars[index] ^ key);
  		}
  	
  	return new java.lang.String(chars);
  }
  
}
