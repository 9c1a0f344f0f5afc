/*
 * Maps small index numbers to fixed protocol constants through one switch, with each case's
 * comment naming its constant; an index without a case, such as 5 or 22, throws
 * IllegalArgumentException carrying the index.
 */
package com.lantelio.jintegra;

/**
 * The connection-oriented RPC constants: packet types, header length and PFC flags.
 */
public class CommonHeaderImpl implements IRpcCommonHeader, CommonHeaderUser {

    public CommonHeaderImpl() {
    }

    public int getValue(int index) {
        switch (index) {
        case 0: return 0;     // request
        case 1: return 2;     // response
        case 2: return 3;     // fault
        case 3: return 11;    // bind
        case 4: return 12;    // bind_ack
        case 6: return 14;    // alter_context
        case 7: return 15;    // alter_context_resp
        case 8: return 16;    // rpc_auth3
        // Both rpc_auth3 and the header length are 16, but they are different constants under
        // different indexes.
        case 21: return 16;   // common header length
        case 24: return 0x01; // PFC_FIRST_FRAG
        case 25: return 0x02; // PFC_LAST_FRAG
        // The value 3 sets both flags and marks a PDU sent as a single fragment.
        case 26: return 0x03; // PFC_FIRST_FRAG | PFC_LAST_FRAG
        case 27: return 0x80; // PFC_OBJECT_UUID
        default: throw new IllegalArgumentException(Integer.toString(index));
        }
    }
}
