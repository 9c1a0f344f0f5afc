/*
 * Asks a remote object, named by its ipid, for the interface iid and turns the reply into a
 * StdObjRef that getRemoteRef returns. writeBody emits the request header, the ipid, fixed fields
 * and a one-element array holding iid. readBody reads the response header and then two counts. A
 * zero first count is logged and raised as a RuntimeException. Only a second count of 1 with a
 * zero status yields a reference; otherwise remoteRef stays null, so read it after readBody and
 * check it.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class RemQueryInterfaceCall extends Rpc {
    Uuid ipid;

    Uuid iid;

    StdObjRef remoteRef;

    StdObjRef getRemoteRef() {
        return this.remoteRef;
    }

    RemQueryInterfaceCall(Uuid ipid, Uuid iid) {
        this.ipid = ipid;
        this.iid = iid;

    }

    String getMethodName() {
        return decode("");
    }

    void writeBody(MarshalStream marshalStream) throws IOException {
        marshalStream.beginTrace(decode(""));
        writeRequestHeader(marshalStream);
        marshalStream.writeUuid(ipid, decode(""));
        marshalStream.writeLongField(30, decode(""), decode(""));
        marshalStream.writeShortValue(1, decode(""), decode(""));
        marshalStream.beginTrace(decode(""));
        marshalStream.writeLongField(1, decode(""), decode(""));
        marshalStream.writeUuid(iid, decode(""));
        marshalStream.endTrace();
    }

    void readBody(UnmarshalStream unmarshalStream) throws IOException {
        unmarshalStream.beginTrace(decode(""));
        readResponse(unmarshalStream);
        unmarshalStream.beginTrace(decode(""));
        long pppInterfaceRefs = unmarshalStream
                .readUnsignedInt(
                        decode(""),
                        decode(""));
        // A zero here means the reply carries no result, so every byte still available is logged
        // as hex before throwing.
        if (pppInterfaceRefs == 0) {
            StringBuffer buffer = new StringBuffer("");
            // available() is read once, so the dump covers exactly the bytes buffered at loop
            // start; bytes 10 and 255 come out as "a ff ".
            for (int toWrite = unmarshalStream.available(), i = 0; i < toWrite; i++) {
                int nextByte = unmarshalStream.readByte(null, null);
                buffer
                        .append(Integer.toHexString(nextByte) + " ");
            }
            Log.logMessage(ErrorMessages.translate(
                    ErrorMessages.NO_QI_RESULT, buffer));
            throw new RuntimeException(
                    ErrorMessages.NO_QI_RESULTS_IN_RESPONSE);
        }
        pppInterfaceRefs = unmarshalStream
                .readUnsignedInt(
                        decode(""),
                        decode(""));
        // Only a count of exactly 1 leads to reading a status and a reference; any other count
        // skips straight to the closing reads.
        if (pppInterfaceRefs == 1) {
            long hresult = unmarshalStream.readUnsignedInt(
                    decode(""), decode(""));
            // A nonzero status is logged and the method returns early, skipping the alignment, the
            // reference, and the closing reads and endTrace calls below.
            if (hresult != (0)) {
                Log
                        .logMessage(decode("")
                                + hresult);
                return;
            }
            // The reference is read from an 8-byte boundary, so any padding before it is skipped
            // first.
            unmarshalStream.alignTo(8);
            this.remoteRef = new StdObjRef(unmarshalStream);
        }
        unmarshalStream.endTrace();
        unmarshalStream.readUnsignedInt(
                decode(""),
                decode(""));
        unmarshalStream.endTrace();
    }

    int getOpnum() {
        return 3;
    }

    // Decodes an obfuscated string literal.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles with the character position mod 5, so the sixth character reuses the
            // first key.
            switch (i % 5) {
                case 0:
                    key = 113;
                    break;
                case 1:
                    key = 34;
                    break;
                case 2:
                    key = 51;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 39;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
