/*
 * RPC for method 7 of a connection point. The request carries only the request header, and the
 * reply is an interface pointer that is unmarshalled into the StdObjRef returned by getRef.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * Retrieves a standard object reference from the remote object.
 * 
 */
class EnumConnectionsCall extends Rpc {

  StdObjRef ref;

  StdObjRef getRef() {
    return ref;
  }

  String getMethodName() {
    return decode("");
  }

  void writeBody(MarshalStream mar) throws IOException {
    mar.beginTrace(decode(""));

    writeRequestHeader(mar);


    mar.endTrace();
  }

  void readBody(UnmarshalStream unmar) throws IOException {
    unmar.beginTrace(decode(""));

    readResponse(unmar);

    unmar.beginTrace(decode(""));

    long len = unmar.readUnsignedInt(decode(""), decode(""));
    // A null pointer: the next value is read as the error code on a best-effort basis (0 if it
    // cannot be read), then logged, and the call fails with RuntimeException.
    if (len == 0) {
      long errorCode = 0;
      try {
        errorCode = unmar.readUnsignedInt(decode(""), decode(""));
      }
      catch (IOException e) {}
      Log.logMessage(
        ErrorMessages.translate(
          ErrorMessages.NO_PPCP_IN_RESPONSE_TO_ENUM_CONNECTION_POINTS,
          Long.toString(errorCode)));
      throw new RuntimeException(ErrorMessages.NO_PPCP_IN_RESPONSE);
    }

    this.ref = new StdObjRef(false, unmar);

    unmar.endTrace();

    unmar.endTrace();
  }

  int getOpnum() {
    return 7;
  }
  
  private static String decode(String str)
  {
	  char data[] = str.toCharArray();
	  char[] secret = new char[] { 0x7B, 0x49, 0x21, 0x2F, 0x26 };
	  for (int i = 0, len = data.length; i<len; i++) data[i] = (char) (data[i] ^ secret[i%5]);
	  return new String(data); 
  }
}
