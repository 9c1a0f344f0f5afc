/*
 * Carries an RPC error status code as an IOException, so it can be thrown through stream code and
 * sent as a response. writeTo emits a fixed record: zeroed header fields, the code, then a
 * trailing zero. The stream constructor reads the same leading fields in the same order and keeps
 * only the fifth as the code.
 */
package com.lantelio.jintegra;

/*
    Very simple RPCException class.

*/
final class ErrorStatusException extends java.io.IOException {
    /**
     * Kept as a long, so a 32-bit status such as 0x8001FFFF stays positive.
     */
    private long errorCode;
    
	long getErrorCode() {
		return errorCode;
	}
    
    ErrorStatusException(long errorCode) {
        super();
        this.errorCode=errorCode;
    }
    
    /**
     * The field order must match what the UnmarshalStream constructor reads: long, short, two
     * bytes, the code, then a long.
     */
    void writeTo(MarshalStream out) throws java.io.IOException {
        out.beginTrace(decode(""));
        out.writeLongField(0L, decode(""), decode(""));
        out.writeShortValue(0, decode(""), decode(""));
        out.writeByteValue(0, decode(""), decode(""));
        out.writeByteValue(0, decode(""), decode(""));
        out.writeLongField(errorCode, decode(""), decode(""));
        out.writeLongField(0L, decode(""), decode(""));
        out.endTrace();
    }

    ErrorStatusException(UnmarshalStream in) throws java.io.IOException {
        in.beginTrace(decode(""));
        in.readUnsignedInt(decode(""), decode(""));
        in.readUnsignedShort(decode(""), decode(""));        
        in.readUnsignedByte(decode(""), decode(""));       
        in.readUnsignedByte(decode(""), decode(""));              
        errorCode=in.readUnsignedInt(decode(""), decode(""));        
        in.endTrace();
    }

    /**
     * Same position-mod-5 XOR scheme as elsewhere, with its own key cycle.
     */
    private static String decode(String text)
    {
      char[] chars = text.toCharArray();
      for (int index = 0;; index++)
      {
        int length = chars.length;
        if (index >= length) {
          break;
        }
        char current = chars[index];
        int key;
        switch (index % 5)
        {
        case 0: 
          key = 'c';
          break;
        case 1: 
          key = '\f';
          break;
        case 2: 
          key = '\t';
          break;
        case 3: 
          key = 'A';
          break;
        default: 
          key = 24;
        }
        chars[index] = ((char)(current ^ key));
      }
      return new String(chars);
    }
}
