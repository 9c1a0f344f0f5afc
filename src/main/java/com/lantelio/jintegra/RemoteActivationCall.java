/*
 * Sends an activation request for targetIid on behalf of clientIid and keeps what the reply
 * returns: the oxid, optional string bindings, the ipid, the server version and a StdObjRef.
 * writeBody chooses between two request layouts through a static flag, which is read from
 * PropertyLookup once when the class loads. readBody reads fields strictly in wire order and
 * throws AutomationException on a nonzero status before the object reference is read. The getters
 * return null or zero until readBody has run.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * A call to the remote activation interface.
 *
 */
class RemoteActivationCall extends Rpc {
    private Uuid clientIid;

    private long oxid;

    private Uuid ipid;

    private StringBindings dualStringArray;

    private StdObjRef objectRef;

    private Uuid targetIid;

    /**
     * Set once at class load and never reassigned here, so a later change to the property does not
     * switch layouts.
     */
    private static boolean DEBUG = PropertyLookup
            .isFlagSetting9();

    /**
     * Filled by readBody from the two unsigned shorts of the version block, together with the
     * minor version below.
     */
    int serverVersionMajor;

    int serverVersionMinor;

    long getOxid() {
        return this.oxid;
    }

    Uuid getObjectUuid() {
        return this.ipid;
    }

    StdObjRef getObjectRef() {
        return this.objectRef;
    }

    StringBindings getDualStringArray() {
        return this.dualStringArray;
    }

    RemoteActivationCall(Uuid clientIidIn, Uuid targetIidIn) {
        this.clientIid = clientIidIn;
        this.targetIid = targetIidIn;
    }

    String getMethodName() {
        return decode("");
    }

    void writeBody(MarshalStream marshalStream) throws IOException {
    	if (DEBUG) writeBody_fallback(marshalStream);
    	else {
    		marshalStream.beginTrace(decode(""));
    		writeRequestHeader(marshalStream);
    		marshalStream.writeUuid(clientIid, decode(""));
    		marshalStream.writeLongField(0, decode(""), decode(""));
    		marshalStream.writeLongField(0, decode(""), decode(""));
            AuthBase authBase = AuthBase.getCurrent();
            // A NullAuth context is sent as level 1; any other context supplies its own level.
            int authLevel = (authBase instanceof NullAuth) ? 1 : authBase.getAuthLevel();
    		marshalStream.writeLongField(authLevel, decode(""), decode(""));
    		marshalStream.writeLongField(0, decode(""), decode(""));
    		marshalStream.writeLongField(1, decode(""), decode(""));
    		marshalStream.writeLongField(marshalStream.nextCallId(), decode(""), decode(""));
    		marshalStream.writeLongField(1, decode(""), decode(""));
    		marshalStream.writeUuid(targetIid, decode(""));
    		marshalStream.writeShortValue(1, decode(""), decode(""));
    		marshalStream.writeLongField(1, decode(""), decode(""));
    		marshalStream.writeLongField(7, decode(""), decode(""));
    		marshalStream.endTrace();
        }
    }

    void readBody(UnmarshalStream unmarshalStream) throws IOException,
            AutomationException {
        unmarshalStream.beginTrace(decode(""));
        readResponse(unmarshalStream);
        this.oxid = unmarshalStream.readAlignedLong(
                decode(""),
                decode(""));
        long pulEntries = unmarshalStream.readUnsignedInt(
                decode(""),
                decode(""));
        // A zero count means no bindings follow, so dualStringArray stays null and
        // getDualStringArray returns null.
        if (pulEntries != 0) {
            unmarshalStream.readUnsignedInt(
                    decode(""),
                    decode(""));
            this.dualStringArray = new StringBindings(unmarshalStream);
        }
        this.ipid = unmarshalStream.readUuid(decode(""),
                decode(""));
        unmarshalStream.readUnsignedInt(
                decode(""),
                decode(""));
        unmarshalStream.beginTrace(decode(""));
        this.serverVersionMajor = unmarshalStream.readUnsignedShort(decode(""), decode(""));
        this.serverVersionMinor = unmarshalStream.readUnsignedShort(decode(""), decode(""));
        unmarshalStream.endTrace();
        long result = unmarshalStream.readUnsignedInt(decode(""),
                decode(""));
        // A nonzero status aborts here. The oxid, ipid, bindings and version are already set, but
        // objectRef stays null and the remaining fields are left unread.
        if (result != 0)
            throw new AutomationException(result);
        unmarshalStream.readUnsignedInt(decode(""), decode(""));
        unmarshalStream.readUnsignedInt(decode(""),
                decode(""));
        this.objectRef = new StdObjRef(false, unmarshalStream);
        unmarshalStream.readUnsignedInt(decode(""), decode(""));
        unmarshalStream.readUnsignedInt(decode(""),
                decode(""));
        unmarshalStream.endTrace();
    }

    int getOpnum() {
        return 0;
    }

    /**
     * Alternate layout used when the static flag is set. It writes four zeros in two traced pairs
     * before the authentication level instead of two zeros. It then sends -1 and 1 where writeBody
     * sends 0, 1, the call id and 1, and it ends with 7 as a short inside a trace rather than as a
     * long.
     */
    void writeBody_fallback(MarshalStream marshalStream)
            throws IOException {
        marshalStream.beginTrace(decode(""));
        writeRequestHeader(marshalStream);
        marshalStream.writeUuid(clientIid, decode(""));
        marshalStream.beginTrace(decode(""));
        marshalStream.writeLongField(0, decode(""), decode(""));
        marshalStream.writeLongField(0, decode(""), decode(""));
        marshalStream.endTrace();
        marshalStream.beginTrace(decode(""));
        marshalStream.writeLongField(0, decode(""), decode(""));
        marshalStream.writeLongField(0, decode(""), decode(""));
        marshalStream.endTrace();
        AuthBase authBase = AuthBase.getCurrent();
        // Here only a null context maps to level 1; a NullAuth context supplies its own level.
        int authLevel = (authBase == null) ? 1 : authBase.getAuthLevel();
        marshalStream.writeLongField(authLevel, decode(""), decode(""));
        marshalStream.writeLongField(-1, decode(""), decode(""));
        marshalStream.writeLongField(1, decode(""), decode(""));
        marshalStream.writeUuid(targetIid, decode(""));
        marshalStream.writeShortValue(1, decode(""), decode(""));
        marshalStream.beginTrace(decode(""));
        marshalStream.writeLongField(1, decode(""), decode(""));
        marshalStream.writeShortValue(7, decode(""), decode(""));
        marshalStream.endTrace();
    }

    // Decodes an obfuscated string literal.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles with the character position mod 5, and XOR is its own inverse, so a
            // second pass restores the input.
            switch (i % 5) {
                case 0:
                    key = 21;
                    break;
                case 1:
                    key = 111;
                    break;
                case 2:
                    key = 93;
                    break;
                case 3:
                    key = 68;
                    break;
                default:
                    key = 59;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
