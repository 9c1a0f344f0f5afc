/*
 * Base for DCOM remote calls: a subclass supplies the opnum, the method name and the body
 * marshalling, and send drives the whole exchange. send binds the connection and has writeBody
 * marshal the request into memory; a subclass calls writeRequestHeader first, and that call
 * acquires a causality id for the current handle. send then slices the bytes into fragments, each
 * with its own header and an optional auth trailer. It collects the reply fragments, strips their
 * headers and trailers, and hands the joined bytes to readBody. readResponse parses the common
 * reply prefix and stores any error-info entry in error, and send's finally block releases the
 * causality id and the connection.
 */
package com.lantelio.jintegra;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * DCOM Rpc base object.
 */
abstract class Rpc implements CommonHeaderUser {

    /**
     * Fixed request header length in bytes, set by the static initializer; send adds 16 to it when
     * a binding UUID is present.
     */
    private static int blockSize = 0;

    /**
     * Boundary in bytes that the auth trailer pads to, and that header plus body is padded to in
     * each authenticated fragment.
     */
    private static int alignment = 16;

	// header info accessed by object protocols
    Uuid causalityId = null;
    /**
     * Zero means unset: writeRequestHeader refuses to run until setVersion has supplied a nonzero
     * major version.
     */
    int versionMajor = 0;
    int versionMinor = 0;
    abstract int getOpnum();
    /**
     * Set by readErrorInfo from an error-info entry found in the reply.
     */
    AutomationException error;
    AutomationException getError() { return error; }

    /**
     * Whole marshalled request body as produced by writeBody, kept for getRequestData.
     */
    private byte[] requestData;
    /**
     * Reassembled reply body with fragment headers and trailers removed; readResponse uses its
     * length as an upper bound on an entry's declared size.
     */
    private byte[] responseData;

    /**
     * Set by send before the body is written; handle is what writeRequestHeader passes to
     * CausalityIds.acquire.
     */
    ConnectionHandler connectionHandler;
    long handle;

    void setCausalityId(
        Uuid causalityId
    ) {
        this.causalityId = causalityId;
    }

    void setVersion(
        int versionMajor,
        int versionMinor
    ) {
        this.versionMajor = versionMajor;
        this.versionMinor = versionMinor;
    }

    /**
     * XORs each character with one of five keys, chosen by the character's index modulo 5.
     */
    private static String decryptString(String encrypted) {
        StringBuilder sb = new StringBuilder();
        char[] chars = encrypted.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key = 0;
            switch (i % 5) {
                case 0: key = 75; break;
                case 1: key = 73; break;
                case 2: key = 9; break;
                case 3: key = 57; break;
                case 4: key = 79; break;
            }
            sb.append((char)(chars[i] ^ key));
        }
        return sb.toString();
    }

    /**
     * Throws unless setVersion gave a nonzero major version, then writes the major and minor
     * version as shorts, two zero longs, a causality id and a final zero long. The id is acquired
     * here for the handle that send stored, replacing any id set through setCausalityId, and
     * send's finally block releases it.
     */
    final void writeRequestHeader(
        MarshalStream stream
    ) throws java.io.IOException {
        if (versionMajor == 0) {
            throw new RuntimeException(
                ErrorMessages.COM_VERSION_NOT_INITIALIZED_IN_RPC);
        }

        stream.beginTrace(decryptString(""));
        stream.beginTrace(decryptString(""));
        stream.writeShortField(versionMajor, decryptString(""), decryptString(""));
        stream.writeShortField(versionMinor, decryptString(""), decryptString(""));
        stream.endTrace();

        stream.writeLongField(0L, decryptString(""), decryptString(""));
        stream.writeLongField(0L, decryptString(""), decryptString(""));

        
        causalityId = CausalityIds
            .acquire(handle, getMethodName());
        stream.writeUuid(causalityId, decryptString(""));
        stream.writeLongField(0L, decryptString(""), decryptString(""));
        stream.endTrace();
    }

    abstract String getMethodName();

    /**
     * Writes nothing for NullAuth. Otherwise it pads through writeHeader(alignment) and records
     * how many bytes that added. It then writes four single-byte fields (10, 2, that count, 0),
     * the auth context id as a long and 16 bytes of security data whose first byte is 1; the 16
     * matches the auth length send puts in each fragment header.
     */
    private final void writeAuthTrailer(
        ConnectionHandler connection,
        MarshalStream stream
    ) throws java.io.IOException {
        if (connection.getAuthentication() instanceof NullAuth) {
            // no auth trailer
            return;
        }

        stream.setAlignmentEnabled(true);

        stream.beginTrace(decryptString(""));

        long authContext = connection.getAuthContextId();

        // bodyLength is reused as a before/after difference, e.g. position 120 before writeHeader
        // and 128 after leaves 8.
        int bodyLength = stream.position();
        stream.writeHeader(alignment);
        bodyLength = stream.position() - bodyLength;

        stream.writeByteField(10, decryptString(""), decryptString(""));

        stream.writeByteField(2, decryptString(""), decryptString(""));
        stream.writeByteField(bodyLength, decryptString(""), decryptString(""));
        stream.writeByteField(0, decryptString(""), decryptString(""));

        stream.writeLongField(authContext, decryptString(""), decryptString(""));

        // write dummy security data
        byte[] securityData = new byte[16];
        securityData[0] = 1;
        stream.writeBytes(securityData, 0, securityData.length, decryptString(""));
        stream.endTrace();
    }
    
    abstract void writeBody(
        MarshalStream stream
    ) throws java.io.IOException;
    abstract void readBody(
        UnmarshalStream stream
    ) throws java.io.IOException;

    /**
     * Reads two unsigned ints, the second being a status, and stops there if the status is zero. A
     * nonzero status is followed by an entry count and another int; each entry is aligned to 8 and
     * read as a class id (first entry only, later entries count as the null UUID), a length and an
     * interface id. Entries matching the error-info ids go to readErrorInfo, and all others have a
     * length int and their data skipped.
     */
    void readResponse(
        UnmarshalStream in
    ) throws java.io.IOException {
        boolean alternateFlow = Dispatch.alternateFlow;
        
        in.beginTrace(decryptString(""));

        in.readUnsignedInt(decryptString(""), decryptString(""));
        long status = in.readUnsignedInt(decryptString(""), decryptString(""));
        if (status != 0) {
            in.beginTrace(decryptString(""));
            long len = in.readUnsignedInt(decryptString(""), decryptString(""));

            in.readUnsignedInt(decryptString(""), decryptString(""));
            for (int i = 0; ; i++) {
                if (i < len || (alternateFlow && i == 0)) {
                    in.beginTrace(decryptString(""));
                } else {
                    in.alignTo(8);
                    if (!alternateFlow) {
                        in.endTrace();
                        break;
                    }
                }
                in.alignTo(8);
                Uuid cid = (i == 0) ? in.readUuid(decryptString(""), decryptString("")) : ComConstants.NULL_UUID;
                long inlen = in.readUnsignedInt(decryptString(""), decryptString(""));
                // Bounds the declared length before it becomes an array size: it must fit an int
                // and, once responseData is set, cannot exceed the whole reply body.
                if (inlen < 0 || inlen > Integer.MAX_VALUE
                    || (responseData != null && inlen > responseData.length)) {
                    throw new java.io.IOException("Invalid data length in response: " + inlen);
                }
                Uuid iid = in.readUuid(decryptString(""), decryptString(""));
                if ((cid.equals(ComConstants.ERR_UUID1)||cid.equals(ComConstants.ERR_UUID2)||cid.equals(ComConstants.NULL_UUID)) &&
                    iid.equals(ComConstants.ERR_UUID3)) {
                    // about to read a full errorInfo object - read it all keeping track of the bytes, and then construct an UnmarshalStream
                    byte[] dat = new byte[(int)inlen];
                    // Buffering the entry lets readErrorInfo parse it on a separate stream.
                    in.readFully(dat, null);
                    readErrorInfo(in,dat);
                    if (alternateFlow) {
                        in.readUnsignedInt(decryptString(""), decryptString(""));
                        in.readFully(new byte[(int)inlen], decryptString(""));
                    }
                }
                else {
                    // not an errorinfo object: skip its data
                    in.readUnsignedInt(decryptString(""), decryptString(""));
                    in.readFully(new byte[(int)inlen], decryptString(""));
                }
                         
                in.endTrace();
            }
        }
        in.endTrace();
    }

    /**
     * Parses the buffered entry as a StdObjRef on its own aligned stream, reads away whatever
     * bytes the reference left unread so the buffer is fully consumed, and stores the reference's
     * exception in error.
     */
    void readErrorInfo(
        UnmarshalStream in,
        byte[] dat
    ) throws java.io.IOException {
        UnmarshalStream istream = in.fromBytes(dat);
        istream.setAlignmentEnabled(true);
        StdObjRef objref = new StdObjRef(false,false,istream);
        // flush remaining bytes
        istream.readFully(new byte[dat.length-istream.position()], decryptString(""));
        error = objref.getException();
    }

    /**
     * Subclasses return true when no reply is expected; send then tells the connection to ignore
     * the reply for that call id and returns without reading one.
     */
    boolean isEndOfRequest() {return false;}

    byte[] getRequestData(){
        return requestData;
    }

    byte[] getResponseData(){
        return responseData;
    }

    /**
     * Requires a connection marked inUse. The finally block releases that connection on every
     * path, so callers must not reuse it after this returns or throws.
     */
    void send(
        ConnectionHandler connection,
        Uuid bindingUuid,
        long handle,
        Uuid destinationInterface
    ) throws java.io.IOException {
        boolean alternateFlow = Dispatch.alternateFlow;
        
        if (!connection.inUse) {
            throw new RuntimeException(ErrorMessages.ATTEMPT_TO_USE_CONNECTION_HANDLER_NOT_IN_USE);
        }
        
        int headerSize;
        int authSize ;
        MarshalStream stream;
        try{
            connectionHandler=connection;
            this.handle = handle;
            
            connection.bind(destinationInterface);
            /***** Write request body into memory stream ******/

            stream = connection.newMarshalStream();
            stream.setAlignmentEnabled(true);
            // 0x28 is 0x18 plus the 16 bytes that a binding UUID adds to each fragment header.
            stream.setBaseOffset(bindingUuid == null ? 0x18 : 0x28);
                
            writeBody(stream);

            requestData = stream.getBytes();

            // now fragment the request data
            

            Vector fragments = new Vector();

            int pduSize = connection.getMaxFragmentSize();

            boolean firstFragment = true;
            
            headerSize = blockSize + ((bindingUuid == null) ? 0 : 16);
            

            // 24 matches writeAuthTrailer: eight bytes of single-byte and long fields plus 16
            // bytes of security data, padding aside.
            authSize = (connection.getAuthentication() instanceof NullAuth) ? 0 : 24;
            

            // Largest body slice per fragment. With authentication, it is reduced by 16 minus the
            // remainder of (body plus header) modulo 16, unless that remainder is zero. E.g.
            // pduSize 1000, headerSize 24 and authSize 24 give 952, and 952 + 24 = 976 is a
            // multiple of 16, so nothing is removed.
            int bodySize = pduSize - headerSize - authSize;
            if (authSize != 0) {
                int align = alignment - (bodySize + headerSize) % alignment;
                bodySize -= (align==alignment) ? 0 : align;
            }

            // One call id covers every fragment of this request and is later used to collect the
            // reply.
            long callId=connection.nextCallId();
            boolean endOfRequest = false;
            // i is the offset into requestData already sent. Without alternateFlow, once all bytes
            // are out isEndOfRequest is sampled and the loop stops, and empty request data exits
            // before any fragment is sent. E.g. 2000 bytes with bodySize 952 go out as 952, 952
            // and 96 bytes, and only the third meets dataRemaining <= bodySize and is flagged
            // last.
            for (int i = 0; ;) {
                int dataRemaining;
                if (i < requestData.length || (alternateFlow && firstFragment)) {
                    dataRemaining = requestData.length - i;
                } else {
                    endOfRequest = isEndOfRequest();
                    dataRemaining = endOfRequest ? 1 : 0;
                    if (!alternateFlow)
                        break;
                }
                int dataOut = dataRemaining;
                if (dataOut > bodySize)
                    dataOut = bodySize;
                
                // With authentication, header plus body are padded up to a multiple of 16. E.g.
                // dataOut 100 with headerSize 24 leaves remainder 12, so 4 bytes are added: 100 +
                // 24 + 24 + 4 = 152.
                int newPduSize = dataOut + headerSize + authSize;
                if (authSize != 0) {
                    int align = alignment - (dataOut + headerSize) % alignment;
                    newPduSize += (align==alignment) ? 0 : align;
                }

                boolean lastFragment = dataRemaining <= bodySize;

                IRpcCommonHeader rpcCommonHeader = (IRpcCommonHeader)InternalInstanciator.getObj(this);

                int pfcFlags = 0;
                // Flag bits come from the common-header values and are combined for the first
                // fragment, the last fragment and the presence of a binding UUID.
                pfcFlags |= firstFragment ? rpcCommonHeader.getValue(24) : 0;

                pfcFlags |= lastFragment ? rpcCommonHeader.getValue(25) : 0;

                pfcFlags |= (bindingUuid != null) ?rpcCommonHeader.getValue(27) : 0;

                firstFragment = false;

                RpcHeader rpcRequestHeader =
                    new RpcHeader(
                        rpcCommonHeader.getValue(0),
                        pfcFlags,
                        callId,
                        newPduSize,
                        (connection.getAuthentication() instanceof NullAuth) ? 0 : 16
                                );
                
                stream = connection.newMarshalStream();

                rpcRequestHeader.writeTo(stream);

                // Every fragment repeats the full request length, the context id for the
                // destination interface and the opnum before its slice of the body.
                stream.writeLongField(requestData.length, decryptString(""), decryptString(""));
                stream.writeShortField(connection.getContextId(destinationInterface), decryptString(""), decryptString(""));
                stream.writeShortField(getOpnum(), decryptString(""), decryptString(""));

                if (bindingUuid != null) {
                    stream.writeUuid(bindingUuid, decryptString(""));
                }
                
                stream.writeBytes(requestData, i, dataOut, null);

                i += dataOut;
                
                // write any auth trailer
                stream.setAlignmentEnabled(true);
                writeAuthTrailer(connection, stream);
                
                connection.sendFragment(stream.getBytes());
                
                stream.dump(stream.getBytes());
            }

            if (endOfRequest) {
                connection.ignoreReply(new Long(callId));
                return;
            }
            
            Long CallIdLong=new Long(callId);
            
            // The first reply fragment carries the header that is checked below.
            Vector fragmentVector=connection.receiveFragments(CallIdLong);
            byte[] fragmentData = (byte[])fragmentVector.firstElement();
            
            /***** Read reply into a new stream *****/

            UnmarshalStream replyStream =
                connection.newUnmarshalStream(fragmentData);
            // The byte order of the first reply fragment is kept and passed to newReplyStream, so
            // the reassembled body is read with it.
            boolean digested = replyStream.isLittleEndian();
            RpcHeader rpcReplyHeader = new RpcHeader(replyStream);
            
            
            IRpcCommonHeader rpcCommonHeader = (IRpcCommonHeader)InternalInstanciator.getObj(this);

            // check for RPC fault or unexpected response type

            if (rpcReplyHeader.getType() != rpcCommonHeader.getValue(1)) {
                // A reply of another type is either a fault, whose ErrorStatusException code is
                // logged and rethrown as an AutomationException, or anything else, which is logged
                // and thrown as a RuntimeException.
                if (rpcReplyHeader.getType() == rpcCommonHeader.getValue(2)) {
                    ErrorStatusException err = new ErrorStatusException(replyStream);
                    stream.dump(fragmentData);
                    Object[] paramTable = {
                        Long.toString(err.getErrorCode()),
                        getMethodName(),
                        Long.toString(callId)};
                    Log.logMessage(ErrorMessages.translate (ErrorMessages.RPC_FAULT_RECEIVED, paramTable));
                    throw new AutomationException(err.getErrorCode(), ErrorMessages.INVOKE);
                }
                else {
                    Object[] paramTable = {
                        getMethodName(),
                        Long.toString(callId),
                        Integer.toString(rpcReplyHeader.getType())};
                    Log.logMessage(ErrorMessages.translate (ErrorMessages.RPC_PROTOCOL_ERROR, paramTable));
                    throw new RuntimeException (ErrorMessages.translate(ErrorMessages.EXPECTED_RESPONSE_BUT_GOT,
                                                                        Integer.toString(rpcReplyHeader.getType())));
                }
            }
            
            int totalFragmentLength;
            
            // reply header stuff 
            
            totalFragmentLength = (int)replyStream.readLong(decryptString(""), decryptString(""));
            
            // These header fields are read only to advance past them.
            replyStream.readShort(decryptString(""), decryptString(""));
            replyStream.readByte(decryptString(""), decryptString(""));
            replyStream.readByte(decryptString(""), decryptString(""));
            
            // Bytes dropped per fragment: 24 from the front, plus from the end 24 more, and the
            // auth length plus 8 when it is nonzero. E.g. auth length 16 gives 48, so a 200-byte
            // fragment contributes bytes 24 to 175 (152 bytes).
            int tailer = rpcReplyHeader.getAuthLength();

            tailer = (tailer==0)?tailer:tailer+8;
            
            tailer+=24;
            
            int receivedLength = 0;
            for (Enumeration e = fragmentVector.elements(); e.hasMoreElements();) {
                receivedLength += ((byte[])e.nextElement()).length;
            }
            
            // Capacity is clamped between zero and the bytes actually received, so a negative or
            // oversized declared length cannot drive the allocation.
            ByteArrayOutputStream tempStream=new ByteArrayOutputStream(
                Math.max(0, Math.min(totalFragmentLength, receivedLength)));
            
            Enumeration fragmentEnumeration=fragmentVector.elements();
            boolean firstPass = true;
            // Fragment bodies are appended in arrival order; once the fragments run out, the
            // joined bytes become responseData and readBody parses them.
            while (true) {
                if (fragmentEnumeration.hasMoreElements() || (alternateFlow && firstPass)) {
                    fragmentData=(byte[])(fragmentEnumeration.nextElement());
                } else {
                    responseData = tempStream.toByteArray();

                    stream.dump(responseData);
                    replyStream = connection.newReplyStream(responseData, digested);
                    replyStream.setAlignmentEnabled(true);

                    /***** Read reply from memory stream and translate back ******/

                    readBody(replyStream);
                    if (!alternateFlow)
                        break;
                }
                firstPass = false;
                
                // remove header 24 bytes and auth trailer
                tempStream.write(fragmentData, 24, fragmentData.length-tailer);
            }
        }
        finally {
            // The causality id is released only if one exists and the handle is nonzero.
            if (handle != 0 && causalityId != null){
                CausalityIds.release(handle, getMethodName(), causalityId);}

            ConnectionHandler.release(connection);
        }
    }

    static {
        // size of the fixed request header
        IRpcCommonHeader rpcCommonHeader =
            (IRpcCommonHeader)InternalInstanciator.getObj(new CommonHeaderImpl());
        // Common-header value 21 plus 8 gives the fixed request header length used for fragment
        // sizing.
        blockSize =
            rpcCommonHeader.getValue(21) + 8;
    }
}
