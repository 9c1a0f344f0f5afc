/*
 * Each instance draws an 8-byte random server challenge at construction and places it in the
 * CHALLENGE_MESSAGE that getChallengeMessage builds. reset drops the challenge, so
 * getChallengeMessage must be called before reset. authenticate always returns false, whatever
 * responses it is given.
 */
package com.lantelio.jintegra;

import java.security.SecureRandom;

/**
 * Server side of the NTLM exchange of a bind (MS-NLMP): makes the CHALLENGE_MESSAGE for the bind_ack and is given
 * the caller's AUTHENTICATE responses from the rpc_auth3 PDU. A pure Java server has no account database or domain
 * controller to check the responses against, so a caller is never reported as authenticated.
 */
final class NtlmAuthenticator {

    private static final int NEGOTIATE_UNICODE = 0x00000001;
    private static final int REQUEST_TARGET = 0x00000004;
    private static final int NEGOTIATE_NTLM = 0x00000200;
    private static final int NEGOTIATE_ALWAYS_SIGN = 0x00008000;
    private static final int NEGOTIATE_TARGET_INFO = 0x00800000;

    /** Length of the CHALLENGE_MESSAGE without the version field; the payload starts here. */
    private static final int HEADER_LENGTH = 48;

    private byte[] serverChallenge;

    NtlmAuthenticator() {
        serverChallenge = new byte[8];
        new SecureRandom().nextBytes(serverChallenge);
    }

    /** CHALLENGE_MESSAGE: signature, type 2, empty target name, flags, challenge, target info holding MsvAvEOL. */
    byte[] getChallengeMessage() {
        // 52 bytes: the 48-byte header plus 4 bytes of target info; fields not written, such as
        // the target name's lengths and the reserved bytes, stay zero.
        byte[] msg = new byte[HEADER_LENGTH + 4];
        byte[] signature = { 'N', 'T', 'L', 'M', 'S', 'S', 'P', 0 };
        System.arraycopy(signature, 0, msg, 0, 8);
        // MessageType goes at offset 8, and the empty target name's buffer offset at 16, pointing
        // at the payload start.
        putInt(msg, 8, 2);
        putInt(msg, 16, HEADER_LENGTH);
        putInt(msg, 20, NEGOTIATE_UNICODE | REQUEST_TARGET | NEGOTIATE_NTLM | NEGOTIATE_ALWAYS_SIGN | NEGOTIATE_TARGET_INFO);
        System.arraycopy(serverChallenge, 0, msg, 24, 8);
        // TargetInfoFields: length and maximum length 4 at offsets 40 and 42, buffer offset 48 at
        // 44; the four zero bytes at 48 are the AvId and AvLen of MsvAvEOL.
        MarshalStream.putShort(msg, 40, 4, true);
        MarshalStream.putShort(msg, 42, 4, true);
        putInt(msg, 44, HEADER_LENGTH);
        return msg;
    }

    /** Checks an AUTHENTICATE response; with no account database at hand it can't be confirmed. */
    boolean authenticate(String domain, String user, byte[] ntResponse, byte[] lmResponse) {
        return false;
    }

    /** Forgets the challenge once the exchange is over. */
    void reset() {
        serverChallenge = null;
    }

    private static void putInt(byte[] dest, int offset, int value) {
        // Writes a little-endian 32-bit value as two 16-bit halves, e.g. 2 gives the bytes 02 00
        // 00 00.
        MarshalStream.putShort(dest, offset, value & 0xffff, true);
        MarshalStream.putShort(dest, offset + 2, value >>> 16, true);
    }
}
