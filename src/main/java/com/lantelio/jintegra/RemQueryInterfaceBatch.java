/*
 * Builds a remote call with opnum 3 whose body carries only the requested count, and parses a
 * reply of per-entry status codes followed by standard object references. readBody fills errors
 * and refs as parallel arrays, so errors[i] is the status for refs[i]. Pointer and count words
 * around the arrays are read and dropped to keep the stream in step with the reply layout.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * Used to retrieve STDOREFs for a batch number of interfaces on the same object.
 * 
 */
class RemQueryInterfaceBatch extends Rpc {

    int count;

    // results of the last successful query, one per interface
    long[] errors;
    StdObjRef[] refs;

    RemQueryInterfaceBatch(int count) throws IOException {
        this.count = count;
    }

    String getMethodName() {
        return decode("");
    }

    void writeBody(MarshalStream mar) throws IOException {
        mar.beginTrace(decode(""));

        writeRequestHeader(mar);

        mar.writeLongField(count, decode(""), decode(""));

        mar.endTrace();
    }

    void readBody(UnmarshalStream unmar) throws IOException {
        unmar.beginTrace(decode(""));

        readResponse(unmar);

        /* ptr = */unmar.readUnsignedInt(decode(""), decode(""));
        /* ptrCount = */unmar.readUnsignedInt(decode(""), decode(""));

        long len = unmar.readUnsignedInt(decode(""), decode(""));
        // Rejects a reply claiming more results than were requested, which also caps the array
        // sizes; with count 2, a len of 5 fails before anything is allocated.
        if (len < 0 || len > count) {
            throw new IOException("Unexpected result count: " + len);
        }

        errors = new long[(int) len];
        refs = new StdObjRef[(int) len];

        for (int i = 0; i < len; i++) {
            /* ptr = */unmar.readUnsignedInt(decode(""), decode(""));
            errors[i] = unmar.readUnsignedInt(decode(""), decode(""));
        }

        // References are read only after every status, following the reply order.
        for (int i = 0; i < len; i++) {
            refs[i] = new StdObjRef(false, false, unmar);
        }

        /* ptr = */unmar.readUnsignedInt(decode(""), decode(""));
        /* ptrCount = */unmar.readUnsignedInt(decode(""), decode(""));

        unmar.endTrace();
    }

    int getOpnum() {
        return 3;
    }

    private static String decode(String str) {
	  char data[] = str.toCharArray();
	  char[] secret = new char[] { 0x6D, 0x79, 0x24, 0x01, 0x4D };
	  for (int i = 0, len = data.length; i<len; i++) data[i] = (char) (data[i] ^ secret[i%5]);
	  return new String(data); 
    }
}
