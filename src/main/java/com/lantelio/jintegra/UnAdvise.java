/*
 * Remote call that carries a single cookie value, sent with opnum 6. writeBody emits the common
 * request header through writeRequestHeader and then the cookie as a long. readBody parses the
 * common response prefix through readResponse, then reads one more long. decryptString3 works like
 * Rpc's helper but uses its own five-key cycle.
 */
package com.lantelio.jintegra;

/**
 * DCOM UnAdvise method protocol object.
 */
class UnAdvise extends Rpc {
    long cookie=0;

    UnAdvise(long cookie) {
        this.cookie = cookie;
    }

    public long getCookie() {
        return cookie;
    }

    String getMethodName() {
        return decryptString3("");
    }

    void writeBody(
        MarshalStream out
    ) throws java.io.IOException {
        out.beginTrace(decryptString3(""));
        writeRequestHeader(out);
        out.writeLongField(cookie, decryptString3(""), decryptString3(""));
        out.endTrace();
    }

    void readBody(
        UnmarshalStream in
    ) throws java.io.IOException {
        in.beginTrace(decryptString3(""));
        readResponse(in);
        
        // This trailing long is read only to advance the stream, and its value is not kept.
        in.readLong(decryptString3(""), decryptString3(""));
        in.endTrace();
    }

    int getOpnum() { return 6; }

    private static String decryptString3(String encrypted) {
        StringBuilder sb = new StringBuilder();
        char[] chars = encrypted.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key = 0;
            switch (i % 5) {
                case 0: key = 74; break;
                case 1: key = 103; break;
                case 2: key = 64; break;
                case 3: key = 123; break;
                case 4: key = 13; break;
            }
            sb.append((char)(chars[i] ^ key));
        }
        return sb.toString();
    }
    
}
