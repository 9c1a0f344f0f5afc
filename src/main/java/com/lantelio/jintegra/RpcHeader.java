/*
 * Instances write or read the header through the marshal streams. writeTo takes drep from the
 * output stream's byte order, and the reading constructor switches the input stream to the byte
 * order drep names, so every later field of that PDU is read in the sender's order. Headers
 * written before the length is known carry zeros, which writeFragmentLength patches into bytes 8
 * to 11 of the finished PDU. The static helpers read type, flags, byte order, frag_length and
 * call_id at their fixed offsets from a raw PDU, without a stream.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * The 16-byte common header of a connection-oriented RPC PDU (DCE C706 12.6.3.1): rpc_vers 5, rpc_vers_minor 0,
 * ptype, pfc_flags, drep[4], frag_length, auth_length, call_id. The statics read and patch a PDU held as bytes.
 */
final class RpcHeader {

    private static final int PFC_OBJECT_UUID = 0x80;

    private static final int PFC_LAST_FRAG = 0x02;

    /** drep[0]: integer representation little endian, ASCII characters. */
    private static final int DREP_LITTLE_ENDIAN = 0x10;

    private int type;
    private int flags;
    private long callId;
    private int fragLength;
    private int authLength;

    RpcHeader(int type, int pfcFlags, long callId, int fragLen, int authLen) {
        this.type = type;
        this.flags = pfcFlags;
        this.callId = callId;
        this.fragLength = fragLen;
        this.authLength = authLen;
    }

    /** A header whose lengths are patched in later with {@link #writeFragmentLength}. */
    RpcHeader(int type, int flags, long callId) {
        this(type, flags, callId, 0, 0);
    }

    /** Reads a header; the stream takes the integer byte order that drep gives. */
    RpcHeader(UnmarshalStream in) throws IOException {
        // rpc_vers and rpc_vers_minor are read and not checked.
        in.readUnsignedByte(null, null);
        in.readUnsignedByte(null, null);
        type = in.readUnsignedByte(null, null);
        flags = in.readUnsignedByte(null, null);
        byte[] drep = new byte[4];
        in.readFully(drep, null);
        // Only bit 0x10 of drep[0] is looked at; the character and floating point bytes are
        // ignored. The byte order has to be set before frag_length, the first multi-byte field.
        in.littleEndian = (drep[0] & DREP_LITTLE_ENDIAN) != 0;
        fragLength = in.readUnsignedShort(null, null);
        authLength = in.readUnsignedShort(null, null);
        callId = in.readUnsignedInt(null, null);
    }

    void writeTo(MarshalStream out) throws IOException {
        out.writeByteField(5, null, null);
        out.writeByteField(0, null, null);
        out.writeByteField(type, null, null);
        out.writeByteField(flags, null, null);
        // drep[0] is 0x10 for little endian and 0 for big endian; the other three drep bytes are
        // zero.
        out.writeByteField(out.littleEndian ? DREP_LITTLE_ENDIAN : 0, null, null);
        out.writeByteField(0, null, null);
        out.writeByteField(0, null, null);
        out.writeByteField(0, null, null);
        out.writeShortField(fragLength, null, null);
        out.writeShortField(authLength, null, null);
        // call_id goes out as a 32-bit field, the width the reading constructor reads it with.
        out.writeLongField(callId, null, null);
    }

    int getType() {
        return type;
    }

    long getCallId() {
        return callId;
    }

    /** The auth_length field: the length of the auth verifier's credentials. */
    int getAuthLength() {
        return authLength;
    }

    /** Whether the PDU carries an object UUID (PFC_OBJECT_UUID). */
    boolean hasObjectUuid() {
        return (flags & PFC_OBJECT_UUID) != 0;
    }

    /** The integer byte order that the PDU's drep gives (true: little endian). */
    static boolean isLittleEndian(byte[] pdu) {
        // Byte 4 is drep[0]; the byte order has to be known before any multi-byte field of a raw
        // PDU can be read.
        return (pdu[4] & DREP_LITTLE_ENDIAN) != 0;
    }

    static int readFragmentLength(byte[] pdu, boolean littleEndian) {
        return readShort(pdu, 8, littleEndian);
    }

    static int getPacketType(byte[] pdu) {
        // The single-byte type and flag fields at offsets 2 and 3 need no byte order.
        return pdu[2] & 0xff;
    }

    static boolean hasLastFragment(byte[] pdu) {
        return (pdu[3] & PFC_LAST_FRAG) != 0;
    }

    static long readCallId(byte[] pdu, boolean littleEndian) {
        // call_id sits at offset 12 and is read unsigned.
        return UnmarshalStream.decodeUnsignedInt(littleEndian, pdu, 12);
    }

    /** Patches frag_length and auth_length into a PDU. */
    static void writeFragmentLength(byte[] pdu, int fragLength, int authLength, boolean littleEndian) {
        // frag_length goes at 8 and auth_length at 10, in the byte order the PDU was written with.
        MarshalStream.putShort(pdu, 8, fragLength, littleEndian);
        MarshalStream.putShort(pdu, 10, authLength, littleEndian);
    }

    private static int readShort(byte[] pdu, int i, boolean littleEndian) {
        int b0 = pdu[i] & 0xff;
        int b1 = pdu[i + 1] & 0xff;

        // E.g. the bytes 0x10 0x00 read as 16 little endian and as 4096 big endian.
        return littleEndian ? b1 << 8 | b0 : b0 << 8 | b1;
    }
}
