/*
 * Built from the received bind, it echoes the bind's call id, fragment sizes and interface and
 * adds the association group and secondary address. When the bind carried a body, the constructor
 * makes an NtlmAuthenticator, and writeTo appends its challenge as an auth verifier. authLength is
 * set only by writeTo, so getAuthLength is meaningful only after writing.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * The server's answer to a bind: a bind_ack PDU (DCE C706 12.6.4.4) that accepts the presentation context with
 * the offered transfer syntax and, when the bind carried an NTLM negotiate, returns the NTLM challenge.
 */
class RpcBindAck implements CommonHeaderUser {

    private final RpcBind bind;
    private final long assocGroupId;
    private final String secAddr;
    private int authLength;

    /** Checks the caller's NTLM response; null when the bind asked for no authentication. */
    NtlmAuthenticator ntlmAuth;

    RpcBindAck(RpcBind bind, long assocGroupId, String secAddr) {
        this.bind = bind;
        this.assocGroupId = assocGroupId;
        this.secAddr = secAddr;
        if (bind.getBodyLength() != 0) {
            ntlmAuth = new NtlmAuthenticator();
        }
    }

    /** The packet type index (IRpcCommonHeader) of this answer. */
    int getTypeIndex() {
        return 4;
    }

    int getAuthLength() {
        return authLength;
    }

    void writeTo(MarshalStream out) throws IOException {
        IRpcCommonHeader common = (IRpcCommonHeader) InternalInstanciator.getObj(this);
        out.setAlignmentEnabled(true);
        out.beginTrace(null);
        // The type index picks the packet type, so RpcAlterContextResp can reuse this method, and
        // common value 26 is passed as the header flags; frag_length and auth_length stay zero in
        // the header.
        new RpcHeader(common.getValue(getTypeIndex()), common.getValue(26), bind.getCallId()).writeTo(out);
        out.writeShortField(bind.getMaxXmitFrag(), null, null);
        out.writeShortField(bind.getMaxRecvFrag(), null, null);
        out.writeLongField(assocGroupId, null, null);

        // sec_addr: port_any_t, length counting the terminating NUL
        out.writeShortField(secAddr.length() + 1, null, null);
        out.writeStringBytes(secAddr, null);
        out.writeByteField(0, null, null);
        // writeHeader(4) pads to a 4-byte boundary here and before the verifier, where the padding
        // it adds is measured.
        out.writeHeader(4);

        // p_result_list: one result, acceptance, with the transfer syntax offered
        out.writeByteField(1, null, null);
        out.writeByteField(0, null, null);
        out.writeShortField(0, null, null);
        out.writeShortField(0, null, null);
        out.writeShortField(0, null, null);
        out.writeUuid(bind.getInterfaceId(), null);
        out.writeLongField(bind.getInterfaceVersion(), null, null);

        if (ntlmAuth != null) {
            byte[] challenge = ntlmAuth.getChallengeMessage();
            // The padding is measured rather than worked out, so that the same count goes into
            // auth_pad_length of the verifier header.
            int from = out.position();
            out.writeHeader(4);
            int pad = out.position() - from;
            // Verifier header: auth type, auth level value 2, pad length, a reserved byte, then
            // the bind's alloc hint as the context id.
            out.writeByteField(RpcBind.AUTH_TYPE, null, null);
            out.writeByteField(2, null, null);
            out.writeByteField(pad, null, null);
            out.writeByteField(0, null, null);
            out.writeLongField(bind.getAllocHint(), null, null);
            out.writeBytes(challenge, 0, challenge.length, null);
            // Only the challenge counts toward auth_length, not the 8-byte verifier header before
            // it.
            authLength = challenge.length;
        }
        out.endTrace();
    }
}
