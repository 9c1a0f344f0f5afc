/*
 * Sends a single ping request that carries the ping set id as one aligned 64-bit value, with no
 * request header and nothing read from the reply.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * Sends a ping for a ping set.
 *
 */
class SimplePingCall extends Rpc {
    long setId;

    SimplePingCall(long setId) {
        this.setId = setId;
    }

    String getMethodName() {
        return decode("");
    }

    void writeBody(MarshalStream marshalStream) throws IOException {
        marshalStream.beginTrace(decode(""));
        marshalStream.writeAlignedHyper(setId, decode(""), decode(""));
        marshalStream.endTrace();
    }

    /**
     * Left empty, so the reply bytes are not consumed and no status is checked for this call.
     */
    void readBody(UnmarshalStream unmarshalStream) throws IOException {
    }

    /**
     * Operation number 1 is fixed for every ping; only setId varies between instances.
     */
    int getOpnum() {
        return 1;
    }

    // Decodes an obfuscated string literal.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The character position mod 5 picks the XOR key for each character.
            switch (i % 5) {
                case 0:
                    key = 56;
                    break;
                case 1:
                    key = 49;
                    break;
                case 2:
                    key = 46;
                    break;
                case 3:
                    key = 93;
                    break;
                default:
                    key = 117;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
