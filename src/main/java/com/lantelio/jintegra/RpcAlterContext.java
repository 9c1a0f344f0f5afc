/*
 * Builds and parses an alter-context PDU by reusing the bind logic of RpcBind, overriding only the
 * header type code, the trace label and the body written after the auth trailer header. Built from
 * an interface id, it takes its authentication from the connection handler, so writeTo adds the
 * trailer unless that is null or a NullAuth. Built from a stream, it parses only the body, because
 * the caller has already read the header.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 Alter the RPC context.
 */
final class RpcAlterContext extends RpcBind
{
	/**
	 * Constructs the alter context for an interface.
	 *
	 * @param interfaceId The IID of the interface.
	 * @param interfaceVersion The version of the interface.
	 */
	RpcAlterContext(Uuid interfaceId, int interfaceVersion, PooledConnectionHandler connectionHandler)
	{
		super(interfaceId, interfaceVersion, connectionHandler, connectionHandler.getAuthentication());

	}

    /**
     * Get the PDU type.
     *
     * @return The PDU type.
     */
    String getPduType()
    {
        return RpcAlterContext.decryptString4("");
    }

    void writeHeader(MarshalStream marshalStream, long callId) throws IOException
    {
        final IRpcCommonHeader obj = (IRpcCommonHeader)InternalInstanciator.getObj(this);
        // The header type comes from obj.getValue(6), where RpcBind.writeHeader uses getValue(3);
        // the rest of the header is built the same way.
        final RpcHeader rpcHeader = new RpcHeader(obj.getValue(6), 0, callId);
        rpcHeader.writeTo(marshalStream);
    }

    /**
     * The header must already be consumed by the caller, and unlike RpcBind(UnmarshalStream) its
     * type is not checked here before the body is read.
     */
    RpcAlterContext(UnmarshalStream unmarshalStream, RpcHeader rpcHeader) throws IOException
    {
        unmarshalStream.beginTrace(getPduType());
        readBody(unmarshalStream, rpcHeader);
        unmarshalStream.endTrace();
    }

    void writeBody(MarshalStream marshalStream) throws IOException
    {
        marshalStream.beginTrace(RpcAlterContext.decryptString4(""));
	    // The start position is taken before any field is written, so bodyLength counts the string
	    // bytes, the byte, the long field and the whole 52-byte block.
	    int from = marshalStream.position();
        marshalStream.writeStringBytes(RpcAlterContext.decryptString4(""), RpcAlterContext.decryptString4(""));
        marshalStream.writeByteValue(0, RpcAlterContext.decryptString4(""), RpcAlterContext.decryptString4(""));
        marshalStream.writeLongField(3L, RpcAlterContext.decryptString4(""), RpcAlterContext.decryptString4(""));
        // A fixed 52-byte block, zero except offset 40, which holds 23; changing its size changes
        // bodyLength directly.
        byte[] buffer = new byte[52];
        buffer[40] = 23;
        marshalStream.writeBytes(buffer, 0, buffer.length, RpcAlterContext.decryptString4(""));
        marshalStream.endTrace();
        bodyLength = marshalStream.position() - from;
    }

    /**
     * XORs each char with a key picked by its index modulo 5 (15, 50, 92, 91, 127), so indexes 0
     * and 5 share a key; applying it twice returns the input.
     */
    private static String decryptString4(String input) {
        char[] charArray = input.toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            char c = charArray[i];
            char c2;
            switch (i % 5) {
                case 0: c2 = 15; break;
                case 1: c2 = 50; break;
                case 2: c2 = 92; break;
                case 3: c2 = 91; break;
                default: c2 = 127;
            }
            charArray[i] = (char) (c ^ c2);
        }
        return new String(charArray);
    }
}
