package com.lantelio.jintegra;

import java.io.IOException;

/**
 * Represents the client side of the IDispatch getIDsOfNames remote call.
 * 
 * 
 */

class GetIdsOfNames extends Rpc
{

	// the name to be mapped to id
	public String name;

	// the logical id of the name
	public int id;

	public boolean failed = false;



	boolean hasFailed(){ return failed; }


	/**
	 * Returns the DispId
	 *
	 * @return	dispatch id
	 */
	int getId(){

		return this.id;
	}

	/**
	 * Sets DispId
	 *
	 */
	void setId(int id){

		this.id = id;
	}

	String getName(){

		return name;
	}



	/**
	 * Constructs a new instance for the call
	 *
	 */
	GetIdsOfNames(String name)
	{
		this.name = name;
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
			out.writeUuid(ComConstants.NULL_UUID, decode(""));
			out.writeLongField(1, decode(""), decode(""));
			out.writeLongField(out.nextCallId(), decode(""), decode(""));



			// add null char to string
			String name = this.name;

			if( this.name.charAt(this.name.length() - 1) != 0 ){
				name += '\0';
			}


			out.writeLongField(name.length(),	decode(""), decode(""));
			out.writeLongField(0, decode(""), decode(""));
			out.writeLongField(name.length(),	decode(""), decode(""));
			out.writeWideString(name, decode(""));


			out.writeLongField(1, decode(""), decode(""));

			// locale id 1033
			out.writeLongField(1033, decode(""), decode(""));
		out.endTrace();
	}


	/**
	 * reads the response to the request
	 */
	void readBody(UnmarshalStream in) throws IOException
	{
		in.beginTrace(decode(""));
			readResponse(in);

			long length = in.readUnsignedInt(decode(""), decode(""));

			if(length != 1){
				Log.logMessage(ErrorMessages.translate(ErrorMessages.RESPONSE_LENGTH_WAS_NOT_ONE, name, Long.toString(length)));
				failed = true;
				return;
			}

			this.id = in.readInt(decode(""), decode(""));
			long status = in.readUnsignedInt(decode(""), decode(""));



			if(status != 0){
				Log.logMessage(ErrorMessages.translate(ErrorMessages.RESPONSE_STATUS_NOT_OK, name, Long.toString(status)));
				failed = true;
				return;
			}





	}


	/**
	 * Returns the opnum.
	 *
	 * @return	method call opnum
	 *
	 */
	int getOpnum(){ return 5; }

	private static String decode(String s){
		char[] d = s.toCharArray();
		int k;
		for (int i = 0; i < d.length; i++) {
			switch (i % 5) {
			case 0:
				k = 45;
				break;
			case 1:
				k = 63;
				break;
			case 2:
				k = 106;
				break;
			case 3:
				k = 116;
				break;
			default:
				k = 125;
				break;
			}
			d[i] = ((char) (d[i] ^ k));
		}
		return new String(d);
	}

}
