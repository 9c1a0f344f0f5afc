/*
 * Reuses the bind_ack layout with packet type index 7, and clears any NTLM authenticator the
 * superclass made, so no auth verifier is written.
 */
package com.lantelio.jintegra;

/**
 * The server's answer to an alter_context: an alter_context_resp PDU, laid out like the bind_ack, without auth.
 */
final class RpcAlterContextResp extends RpcBindAck {

    RpcAlterContextResp(RpcBind alter, long assocGroupId, String secAddr) {
        super(alter, assocGroupId, secAddr);
        ntlmAuth = null;
    }

    int getTypeIndex() {
        return 7;
    }
}
