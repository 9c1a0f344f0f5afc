/*
 * Represents the client side of a remote find-connection-point call. writeBody marshals the
 * request header followed by the requested interface id, and readBody parses the reply and stores
 * the returned object reference, which getConnectionPoint then hands back. writeBody must run
 * before readBody.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * Represents client request for IPPCP.findConnectionPoint call.
 * 
 * 
 */

class FindConnectionPoint extends Rpc
{
	Uuid riid;
	StdObjRef connectionPoint;

	public String getRIIDString(){
		return riid + "";
	}

	StdObjRef getConnectionPoint(){
		return connectionPoint;
	}

	public void setConnectionPoint(StdObjRef connectionPoint){
		this.connectionPoint = connectionPoint;
	}


	FindConnectionPoint(Uuid riid)
	{
		this.riid = riid;
	}


	String getMethodName()
	{
		return decode("");
	}


	/**
	 * Marshals out the request
	 */
	void writeBody(MarshalStream out) throws IOException
	{
		out.beginTrace(decode(""));
			writeRequestHeader(out);
			out.writeUuid(riid, decode(""));
		out.endTrace();
	}


	/**
	 * reads the response to the request
	 */
	void readBody(UnmarshalStream in) throws IOException
	{
		in.beginTrace(decode(""));
			readResponse(in);

			in.beginTrace(decode(""));
					long pointer = in.readUnsignedInt(decode(""), decode(""));
					// A zero pointer means the reply carries no reference. Any trailing error code
					// is read if present, logged, and the call fails with a RuntimeException, so
					// readBody never returns normally without reading a reference.
					if(pointer == 0){
						long errorCode = 0;
						try{
							errorCode = in.readUnsignedInt(decode(""), decode(""));
						}catch(IOException ioex){
							// may not contain a return value...
						}
						Log.logMessage(ErrorMessages.translate(ErrorMessages.NO_PPCP_IN_RESPONSE_TO_FIND_CONNECTION_POINT, Long.toString(errorCode)));
						throw new RuntimeException(ErrorMessages.NO_PPCP_IN_RESPONSE_TO_FIND_CONNECTION_POINT_TEXT);
					}

					// A non-zero pointer means an object reference follows, and it is parsed
					// directly from the stream.
					connectionPoint = new StdObjRef(false, in);
				in.endTrace();
			in.endTrace();


	}


	/**
	 * Returns the opnum.
	 *
	 * @return	method call opnum
	 *
	 */
	int getOpnum(){ return 4; }

	/**
	 * XORs each character with one of five keys chosen by its index modulo 5. Applying it twice
	 * gives back the input.
	 */
	private static String decode(String s){
		char[] d = s.toCharArray();
		int k;
		for (int i = 0; i < d.length; i++) {
			switch (i % 5) {
			case 0:
				k = 23;
				break;
			case 1:
				k = 110;
				break;
			case 2:
				k = 112;
				break;
			case 3:
				k = 88;
				break;
			default:
				k = 70;
				break;
			}
			d[i] = ((char) (d[i] ^ k));
		}
		return new String(d);
	}
}
