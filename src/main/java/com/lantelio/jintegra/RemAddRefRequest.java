package com.lantelio.jintegra;

import java.io.IOException;

/**
 * Tells the remote object to increment it's reference count by a certain number of references.
 * 
 */
class RemAddRefRequest extends Rpc
{

  // ************************************** METHODS *************************************

  Uuid ipid;

  int refs;

  /**
   * Constructor.
   */
  RemAddRefRequest(Uuid ipid, int refs)
  {
    this.ipid = ipid;
    this.refs = refs;
  }


  /**
   * Return the method name for this RPC.
   */
  String getMethodName()
  {
    return decode("");
  }


  /**
   * Writes out the request parameters that are specific to this RPC.
   */
  void writeBody(MarshalStream mar) throws IOException
  {
    mar.beginTrace(decode(""));

    writeRequestHeader(mar);

    mar.writeShortValue(1, decode(""), decode(""));
    mar.writeLongField(1L, decode(""), decode(""));

    mar.beginTrace(decode(""));

    mar.writeUuid(this.ipid, decode(""));

    mar.writeLongField(refs, decode(""), decode(""));
    mar.writeLongField(0L, decode(""), decode(""));

    mar.endTrace();

    mar.endTrace();
  }


  /**
   * Reads in response parameters that are specific to this RPC.
   */
  void readBody(UnmarshalStream unmar) throws IOException
  {
    unmar.beginTrace(decode(""));

    readResponse(unmar);

    /* ptr = */unmar.readUnsignedInt(decode(""), decode(""));

    unmar.beginTrace(decode(""));

    long hresult = unmar.readUnsignedInt(decode(""), decode(""));

    if (hresult != 0L) {
      Log.logMessage(
        ErrorMessages.translate(
          ErrorMessages.ERROR_ATTEMPTING_TO_REM_ADD_REF,
          Long.toString(hresult)));
      throw new AutomationException(hresult);
    }

    unmar.endTrace();

    unmar.endTrace();
  }


  /**
   * Returns the opnum of this request.
   */
  int getOpnum()
  {
    return 4;
  }

  
  private static String decode(String str)
  {
	  char data[] = str.toCharArray();
	  char[] secret = new char[] { 0x48, 0x16, 0x65, 0x0c, 0x71 };
	  for (int i = 0, len = data.length; i<len; i++) data[i] = (char) (data[i] ^ secret[i%5]);
	  return new String(data); 
  }
}
