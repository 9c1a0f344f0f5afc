/*
 * Writes and parses a bind PDU: a common header, fragment sizes and association group, one
 * presentation-context item naming the interface and transfer syntax, and an optional auth
 * trailer. The constructor taking interface details copies call id, alloc hint, context id and
 * association group from the connection handler for later use by writeTo. The stream constructor
 * checks the header type and fills the fields through readBody. writeTo goes through the
 * overridable writeHeader, getPduType and writeBody, which is how a subclass changes the PDU type
 * and trailer body.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 Performs the RPC protocol bind.
 */
class RpcBind implements CommonHeaderUser
{

    /** Max transmit frag. */
    private static final int    MAX_XMIT_FRAG   = 5840;

    /** Max recv frag. */
    private static final int    MAX_RECV_FRAG   = 5840;

    /** NDR syntax. */
    private static final Uuid   NDR_SYNTAX_ID   = new Uuid(decryptString(""));

    /** Auth level. */
    private static final int    AUTH_LEVEL      = 2;

    /**
     * The fragment sizes are only filled by readBody from the peer's PDU; writeTo always sends the
     * class constants instead.
     */
    int   maxXmitFrag;
    int   maxRecvFrag;
    /**
     * Set from the connection handler when building, or from the received PDU when parsing, and
     * written as a 32-bit field.
     */
    private long assocGroup;
    private Uuid interfaceId;
    private int    interfaceVersion;

    /** Syntax id. */
    Uuid syntaxId;

    /** Flags. */
    long  flags;

    /** Length of the authentication data. */
    int bodyLength       = 0;

    /** Auth type. */
    static final int AUTH_TYPE       = 10;

    /**
     * callId and allocHint are copied from the handler at construction, so later changes on the
     * handler are not seen; readBody overwrites callId, and overwrites allocHint only when an auth
     * trailer is present.
     */
    private long callId;
    private long allocHint;
    private int contextId;
    /**
     * A null or NullAuth value makes writeTo stop before the auth trailer.
     */
    private AuthBase auth;

    Uuid getSyntaxId()
    {
        return syntaxId;
    }

    long getFlags()
    {
        return flags;
    }

    long getAssocGroup()
    {
        return assocGroup;
    }

    int getMaxXmitFrag()
    {
        return maxXmitFrag;
    }

    int getMaxRecvFrag()
    {
        return maxRecvFrag;
    }

    Uuid getInterfaceId()
    {
        return interfaceId;
    }

    int getInterfaceVersion()
    {
        return interfaceVersion;
    }

    long getAllocHint()
    {
        return allocHint;
    }

    long getCallId()
    {
        return callId;
    }

    RpcHeader readHeader(UnmarshalStream unmarshalStream) throws IOException
    {
        final RpcHeader rpcHeader = new RpcHeader(unmarshalStream);
        final IRpcCommonHeader rpcCommonHeader = (IRpcCommonHeader)InternalInstanciator.getObj(this);
        // Any header type other than the code from getValue(3) is logged and turned into a
        // RuntimeException.
        if(rpcHeader.getType() != rpcCommonHeader.getValue(3))
        {
            Log.logMessage(ErrorMessages.translate(ErrorMessages.RPC_EXPECTED_BIND_BUT_GOT, Integer.toString(rpcHeader.getType())));
            throw new RuntimeException(ErrorMessages.translate(ErrorMessages.EXPECTED_BIND_BUT_GOT, Integer.toString(rpcHeader.getType())));
        }
        return rpcHeader;
    }

    void readBody(UnmarshalStream unmarshalStream, RpcHeader rpcHeader) throws IOException
	{
        // The flag is read once so every branch of this parse sees the same value.
        boolean altFlow = Dispatch.altFlow;
        callId = rpcHeader.getCallId();
        // The auth length from the header decides below whether an auth trailer is parsed at all.
        bodyLength = rpcHeader.getAuthLength();
        maxXmitFrag = unmarshalStream.readUnsignedShort(decryptString(""), decryptString(""));
        maxRecvFrag = unmarshalStream.readUnsignedShort(decryptString(""), decryptString(""));
        assocGroup = unmarshalStream.readUnsignedInt(decryptString(""), decryptString(""));
        unmarshalStream.beginTrace(decryptString(""));
        // numItems is the number of context items; the first one is read inline here and the loop
        // below reads the rest.
        int numItems = unmarshalStream.readUnsignedByte(decryptString(""), decryptString(""));
        unmarshalStream.readUnsignedByte(decryptString(""), decryptString(""));
        unmarshalStream.readUnsignedShort(decryptString(""), decryptString(""));
        unmarshalStream.beginTrace(decryptString(""));
        contextId = unmarshalStream.readUnsignedShort(decryptString(""), decryptString(""));
        // Only a single transfer syntax per context item is accepted; any other count is logged
        // and thrown.
        if(unmarshalStream.readUnsignedByte(decryptString(""), decryptString("")) != 1)
        {
            Log.logMessage(ErrorMessages.RPC_BIND_PROTOCOL_ERROR);
            throw new RuntimeException(ErrorMessages.RPC_BIND_ERROR);
        }
        unmarshalStream.readUnsignedByte(decryptString(""), decryptString(""));
        unmarshalStream.beginTrace(decryptString(""));
        syntaxId = unmarshalStream.readUuid(decryptString(""), decryptString(""));
        unmarshalStream.readUnsignedInt(decryptString(""), decryptString(""));
        unmarshalStream.beginTrace(decryptString(""));
        interfaceId = unmarshalStream.readUuid(decryptString(""), decryptString(""));
        interfaceVersion = (int)unmarshalStream.readUnsignedInt(decryptString(""), decryptString(""));
        unmarshalStream.endTrace();
        unmarshalStream.endTrace();
        unmarshalStream.endTrace();
        unmarshalStream.endTrace();
        // The first context item has been read; read the remaining ones, then the optional auth verifier.
        int k = 1;
        int checkBound;
        // With altFlow set, checkBound starts at 0, so the loop reads one more context item before
        // k is compared with numItems.
        if(altFlow)
        {
            checkBound = 0;
        }
        else
        {
            checkBound = 1;
        }
        // In the normal flow with numItems = 3: k=1 reads item 2, k=2 reads item 3, then k=3 stops
        // the reads and moves on to the trailer.
        while(true)
        {
            int count;
            if(checkBound != 0)
            {
                if(k < numItems)
                {
                    checkBound = 0;
                    continue;
                }
                // count holds the auth length on this path and the transfer-syntax count on the
                // other path, and both are fed into the same check below.
                count = bodyLength;
                if(!altFlow)
                {
                    // An auth length of zero means there is no trailer and parsing ends here.
                    if(count != 0)
                    {
                        unmarshalStream.beginTrace(decryptString(""));
                        // Four single bytes are skipped; writeTo puts the auth type, auth level
                        // and two zero bytes in this position.
                        unmarshalStream.readUnsignedByte(decryptString(""), decryptString(""));
                        unmarshalStream.readUnsignedByte(decryptString(""), decryptString(""));
                        unmarshalStream.readUnsignedByte(decryptString(""), decryptString(""));
                        unmarshalStream.readUnsignedByte(decryptString(""), decryptString(""));
                        allocHint = unmarshalStream.readUnsignedInt(decryptString(""), decryptString(""));
                        // Seven fixed bytes follow the alloc hint, then the stream is aligned to a
                        // 4-byte boundary before the flags.
                        unmarshalStream.readFixedString(7, decryptString(""));
                        unmarshalStream.alignTo(4);
                        unmarshalStream.readUnsignedInt(decryptString(""), decryptString(""));
                        flags = unmarshalStream.readUnsignedInt(decryptString(""), decryptString(""));
                        int hasExtra = 0;
                        // Bit 0x2000000 marks an extra 8-byte field read after the length blocks;
                        // it is cleared so the stored flags do not carry it.
                        if((flags & 0x2000000L) != 0L)
                        {
                            hasExtra = 1;
                            flags &= ~0x2000000L;
                        }
                        int firstLength = 0;
                        // Bits 4096 and 8192 each add a block of short, short and int; only the
                        // first short of each is kept as the length of data read later.
                        if((flags & 4096L) != 0L)
                        {
                            firstLength = unmarshalStream.readUnsignedShort(decryptString(""), decryptString(""));
                            unmarshalStream.readUnsignedShort(decryptString(""), decryptString(""));
                            unmarshalStream.readUnsignedInt(decryptString(""), decryptString(""));
                        }
                        int secondLength = 0;
                        if((flags & 8192L) != 0L)
                        {
                            secondLength = unmarshalStream.readUnsignedShort(decryptString(""), decryptString(""));
                            unmarshalStream.readUnsignedShort(decryptString(""), decryptString(""));
                            unmarshalStream.readUnsignedInt(decryptString(""), decryptString(""));
                        }
                        if(hasExtra != 0)
                        {
                            unmarshalStream.readFixedString(8, decryptString(""));
                        }
                        // The data for the second length is read before the data for the first;
                        // both lengths stay 0 when their flag bit is clear.
                        unmarshalStream.readFixedString(secondLength, decryptString(""));
                        unmarshalStream.readFixedString(firstLength, decryptString(""));
                        unmarshalStream.endTrace();
                    }
                    return;
                }
            }
            else
            {
                unmarshalStream.beginTrace(decryptString(""));
                unmarshalStream.readUnsignedShort(decryptString(""), decryptString(""));
                count = unmarshalStream.readUnsignedByte(decryptString(""), decryptString(""));
            }
            // Every further context item must also declare exactly one transfer syntax.
            if(count != 1)
            {
                Log.logMessage(ErrorMessages.RPC_BIND_PROTOCOL_ERROR);
                throw new RuntimeException(ErrorMessages.RPC_BIND_ERROR);
            }
            unmarshalStream.readUnsignedByte(decryptString(""), decryptString(""));
            unmarshalStream.beginTrace(decryptString(""));
            unmarshalStream.readUuid(decryptString(""), decryptString(""));
            unmarshalStream.readUnsignedInt(decryptString(""), decryptString(""));
            unmarshalStream.beginTrace(decryptString(""));
            unmarshalStream.readUuid(decryptString(""), decryptString(""));
            unmarshalStream.readUnsignedInt(decryptString(""), decryptString(""));
            unmarshalStream.endTrace();
            unmarshalStream.endTrace();
            unmarshalStream.endTrace();
            unmarshalStream.endTrace();
            k++;
            // Resetting checkBound makes the next pass compare k with numItems again before
            // reading another item.
            checkBound = 1;
        }
    }

    /**
     * Leaves every field at its default, including a null auth and a bodyLength of 0.
     */
    RpcBind()
    {
    }

    RpcBind(UnmarshalStream unmarshalStream) throws IOException
    {
        // The whole parse is wrapped in a trace labelled by getPduType, which a subclass may
        // override.
        unmarshalStream.beginTrace(getPduType());
        final RpcHeader rpcHeader = readHeader(unmarshalStream);
        final IRpcCommonHeader obj = (IRpcCommonHeader)InternalInstanciator.getObj(this);
        if(rpcHeader.getType() != obj.getValue(3))
        {
            Log.logMessage(ErrorMessages.translate(ErrorMessages.RPC_EXPECTED_BIND_BUT_GOT, Integer.toString(rpcHeader.getType())));
            throw new RuntimeException(ErrorMessages.translate(ErrorMessages.EXPECTED_BIND_BUT_GOT, Integer.toString(rpcHeader.getType())));
        }
        readBody(unmarshalStream, rpcHeader);
        unmarshalStream.endTrace();
    }

    RpcBind(Uuid interfaceId, int interfaceVersion, PooledConnectionHandler connectionHandler,AuthBase auth)
    {
        this.interfaceId = interfaceId;
        this.interfaceVersion = interfaceVersion;
        this.callId = connectionHandler.getCallId();
        this.allocHint = connectionHandler.getAllocHint();
        this.contextId = connectionHandler.getContextId(interfaceId);
        this.assocGroup = connectionHandler.getAssocGroup();
        this.auth = auth;
    }

    /**
	 * Get the length of the authentication data.
	 *
	 * @return Length
	 */
	final int getBodyLength()
	{
		return bodyLength;
	}

	/**
	 * Write the header of the RpcBind.
	 *
	 * @param marshalStream The stream.
	 * @param callId The call id.
	 * @exception IOException If an error occur.
	 */
	void writeHeader(MarshalStream marshalStream, long callId) throws IOException
	{
        // The bind type code from getValue(3), the same value that readHeader expects on input.
        final IRpcCommonHeader obj = (IRpcCommonHeader)InternalInstanciator.getObj(this);
        final RpcHeader rpcHeader = new RpcHeader(obj.getValue(3), 0, callId);
        rpcHeader.writeTo(marshalStream);
    }

    /**
	 * Get the PDU type.
	 *
	 * @return The PDU type.
	 */
	String getPduType()
	{
		return decryptString("");
	}

    /**
	 * Write the data to the output stream.
	 *
	 * @param marshalStream The output stream.
	 * @exception IOException If an error occur.
	 */
	final void writeTo(MarshalStream marshalStream) throws IOException
	{
		marshalStream.beginTrace(getPduType());

		// The header is written with the callId copied at construction, before any body field.
		writeHeader(marshalStream, callId);

		// The constants are written, not maxXmitFrag and maxRecvFrag, which only hold values read
		// from a peer.
		marshalStream.writeShortValue(MAX_XMIT_FRAG, decryptString(""), decryptString(""));
		marshalStream.writeShortValue(MAX_RECV_FRAG, decryptString(""), decryptString(""));
		marshalStream.writeLongField(assocGroup, decryptString(""), decryptString(""));

		marshalStream.beginTrace(decryptString(""));
		// Exactly one context item with one transfer syntax, matching the counts that readBody
		// insists on.
		marshalStream.writeByteValue(1, decryptString(""), decryptString(""));
		marshalStream.writeByteValue(0, decryptString(""), decryptString(""));
		marshalStream.writeShortValue(0, decryptString(""), decryptString(""));
		marshalStream.beginTrace(decryptString(""));
		marshalStream.writeShortValue(contextId, decryptString(""), decryptString(""));
		marshalStream.writeByteValue(1, decryptString(""), decryptString(""));
		marshalStream.writeByteValue(0, decryptString(""), decryptString(""));
		marshalStream.beginTrace(decryptString(""));
		marshalStream.writeUuid(interfaceId, decryptString(""));
		marshalStream.writeLongField(interfaceVersion, decryptString(""), decryptString(""));

		marshalStream.beginTrace(decryptString(""));
		marshalStream.writeUuid(NDR_SYNTAX_ID, decryptString(""));
		// The NDR transfer syntax is sent with version 2.
		marshalStream.writeLongField(2L, decryptString(""), decryptString(""));

		// These four endTrace calls close, in reverse order, the traces opened for the syntax, the
		// interface, the item and the list.
		marshalStream.endTrace();

		marshalStream.endTrace();

		marshalStream.endTrace();

		marshalStream.endTrace();
		// Without usable auth the PDU ends here and bodyLength is left unchanged.
		if (auth == null || auth instanceof NullAuth)
		    return;
		marshalStream.beginTrace(decryptString(""));

		// The trailer header written here (type, level, two zero bytes, alloc hint) is the part
		// readBody skips and reads before the flags.
		marshalStream.writeByteValue(AUTH_TYPE, decryptString(""), decryptString(""));
		marshalStream.writeByteValue(AUTH_LEVEL, decryptString(""), decryptString(""));
		marshalStream.writeByteValue(0, decryptString(""), decryptString(""));
		marshalStream.writeByteValue(0, decryptString(""), decryptString(""));
		marshalStream.writeLongField(allocHint, decryptString(""), decryptString(""));

		// Overridable, so a subclass can write its own body in place of the auth data.
		writeBody(marshalStream);

		marshalStream.endTrace();
	}

    /**
	 * Write the body of the call.
	 *
	 * @param marshalStream The stream.
	 * @exception IOException If an error occur.
	 */
	void writeBody(MarshalStream marshalStream) throws IOException
	{
		// bodyLength is the number of bytes the auth writes; for example, a start at 100 and an
		// end at 160 give 60.
		int from = marshalStream.position();

        auth.writeTo(marshalStream);

		bodyLength = marshalStream.position() - from;
	}

    /**
     * XORs each char with a key chosen by its index modulo 5 (121, 6, 127, 69, 46); the result has
     * the same length as the input.
     */
    private static String decryptString(String encrypted) {
        char[] chars = encrypted.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char encryptedChar = chars[i];
            char key;
            switch (i % 5) {
                case 0:
                    key = 121;
                    break;
                case 1:
                    key = 6;
                    break;
                case 2:
                    key = 127;
                    break;
                case 3:
                    key = 69;
                    break;
                default:
                    key = 46;
                    break;
            }
            chars[i] = (char) (encryptedChar ^ key);
        }

        return new String(chars);
    }
}
