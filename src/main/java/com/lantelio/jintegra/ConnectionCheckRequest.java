/*
 * Builds one remote call with opnum 3 that sends a single interface identifier and records whether
 * the reply's status word was zero. writeBody emits the shared request header before the
 * identifier, and readBody reads the shared response part before the status that isSuccess later
 * reports.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * Asks the remote object whether it supports the given interface.
 * 
 */
class ConnectionCheckRequest extends Rpc
{

  Uuid iid;

  boolean success;

  boolean isSuccess()
  {
    return this.success;
  }

  ConnectionCheckRequest(Uuid iid) {
    this.iid = iid;
  }


  String getMethodName()
  {
    return decode("");
  }

  void writeBody(MarshalStream mar) throws IOException
  {
    mar.beginTrace(decode(""));

    writeRequestHeader(mar);

    mar.writeUuid(this.iid, decode(""));

    mar.endTrace();
  }


  void readBody(UnmarshalStream unmar) throws IOException
  {
    unmar.beginTrace(decode(""));

    readResponse(unmar);

    long hresult = unmar.readUnsignedInt(decode(""), decode(""));
    // Only an exact zero counts as success; any other status leaves success false.
    this.success = (hresult == 0);

    unmar.endTrace();
  }

  int getOpnum()
  {
    return 3;
  }
  
  private static String decode(String str)
  {
	  char data[] = str.toCharArray();
	  char[] secret = new char[] { 0x0A, 0x32, 0x38, 0x4D, 0x11 };
	  for (int i = 0, len = data.length; i<len; i++) data[i] = (char) (data[i] ^ secret[i%5]);
	  return new String(data); 
  }
}
