/*
 * Asks for the bindings and ipid of the exporter named by oxid. writeBody sends the oxid as an
 * aligned 64-bit value followed by fixed fields, and readBody parses the reply into
 * dualStringArray and ipid. Unlike the other calls here, neither method writes a request header or
 * reads a response header. A reply with no bindings fails with a RuntimeException, and the version
 * and trailing status are read only to advance the stream.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * This call is asks the address resolver to return an
 * IPID address for IUnknown in the OXID (Object Exporter Id).
 *
 */
class ResolveOxidCall extends Rpc {
    long oxid;

    private StringBindings dualStringArray;

    private Uuid ipid;

    String getMethodName() {
        return decode("");
    }

    /**
     * Gets the Interface's IPID.
     *
     * @return IPID for IUnknown of the OXID requested
     */
    Uuid getIpid() {
        return this.ipid;
    }

    /**
     * Gets the dual string array structure required to bind to the OXID.
     *
     * @return StringBindings
     */
    StringBindings getDualStringArray() {
        return this.dualStringArray;
    }

    /**
     * The oxid is the only input; every other request field is a constant.
     */
    ResolveOxidCall(long oxid) {
        this.oxid = oxid;
    }

    void writeBody(MarshalStream marshalStream) throws IOException {
        marshalStream.beginTrace(decode(""));
        marshalStream.writeAlignedHyper(oxid, decode(""), decode(""));
        marshalStream.writeShortValue(1, decode(""), decode(""));
        marshalStream.writeLongField(1, decode(""), decode(""));
        marshalStream.writeShortValue(7, decode(""),
                decode(""));
        marshalStream.endTrace();
    }

    void readBody(UnmarshalStream unmarshalStream) throws IOException {
        unmarshalStream.beginTrace(decode(""));
        long pppdsaEntries = unmarshalStream
                .readUnsignedInt(
                        decode(""),
                        decode(""));
        // Zero means the reply has no binding array, so the call fails instead of leaving
        // dualStringArray null.
        if (pppdsaEntries == 0)
            throw new RuntimeException(
                    ErrorMessages.IOXID_RESOLVER_NO_DUAL_STRING_ARRAY);
        // This unsigned int is read and discarded before StringBindings parses its data from the
        // stream.
        unmarshalStream
                .readUnsignedInt(
                        decode(""),
                        decode(""));
        this.dualStringArray = new StringBindings(unmarshalStream);
        this.ipid = unmarshalStream.readUuid(decode(""), decode(""));
        unmarshalStream.readUnsignedInt(decode(""), decode(""));
        unmarshalStream.beginTrace(decode(""));
        // Both version shorts are discarded; only the ipid and the bindings are kept.
        unmarshalStream.readUnsignedShort(decode(""), decode(""));
        unmarshalStream.readUnsignedShort(decode(""), decode(""));
        unmarshalStream.endTrace();
        // The trailing status is read but not checked, so a nonzero value raises no error here.
        unmarshalStream.readUnsignedInt(decode(""),
                decode(""));
        unmarshalStream.endTrace();
    }

    int getOpnum() {
        return 4;
    }

    // Decodes an obfuscated string literal.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 93;
                    break;
                case 1:
                    key = 79;
                    break;
                case 2:
                    key = 47;
                    break;
                case 3:
                    key = 92;
                    break;
                default:
                    key = 33;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
