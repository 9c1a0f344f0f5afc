/*
 * Serves one incoming RPC connection: newPDU reads each PDU from the stream, picks a handler by
 * packet type, and answers bind and alter-context packets by marshalling a reply straight to the
 * output stream. Request bodies split over several fragments are buffered per call id until the
 * last fragment arrives, then parsed by handleRequest, which passes calls carrying an object uuid
 * to the oxid table and all others to the resolver instance. Auth and request packets dereference
 * currentCall, which only a bind sets, so a bind must come first. Replies go out through
 * sendResponse or sendFragments; both are synchronized on the connection, so their bytes never
 * interleave on the stream.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.PDUFeedable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Server side of a TCP connection. Receives PDUs, reassembles fragmented requests and writes the responses back to
 * the peer.
 * 
 * @see PDUFeedable
 */
class ServerConnection implements PDUFeedable, CommonHeaderUser {
  private String[] endpoints;
  private int connectionNumber;
  private PrintStream debugStream = null;
  /**
   * Starts at 1 and is used and incremented once per bind ack.
   */
  private int nextCallId = 1;
  private OutputStream out;
  /**
   * Identifies the connection in log messages; handleRequest replaces it once a request arrives.
   */
  private String connectionLabel = decodeString("");
  /**
   * Cleared after the first request without an object uuid, so listeners receive newConnection at
   * most once per connection.
   */
  private boolean notifyOnClose = true;
  private InetAddress peerAddress;
  private int peerPort;
  private CallerCredentials callerCredentials;
  /**
   * Taken from the bind's maximum receive fragment; sendFragments subtracts the 24-byte header
   * from it to get the payload per fragment.
   */
  private int maxFragmentSize;
  /**
   * The last bind ack sent; its authenticator serves the auth packet and is released when a
   * request packet arrives.
   */
  private RpcBindAck currentCall;
  /**
   * Static, so every connection notifies the same listeners.
   */
  private static Vector connectionListeners = new Vector();
  /**
   * Maps a Long call id to the partly reassembled request bytes; an entry lives from a call's
   * first fragment to its last.
   */
  private Hashtable fragmentBuffers = new Hashtable();
  /**
   * Syntax id from the most recent bind or alter-context.
   */
  private Uuid activityId;

  // A count of the PDUs we've received
  private int pduCount;

  ServerConnection(OutputStream out, String[] endpoints, int connectionNumber, InetAddress peerAddress, int peerPort) {
    this.endpoints = endpoints;
    this.connectionNumber = connectionNumber;
    this.out = out;
    this.peerAddress = peerAddress;
    this.peerPort = peerPort;
  }

  private final void handleBind(UnmarshalStream stream) throws IOException {
    RpcBind rpcBind = new RpcBind(stream);
    // Recorded before the ack is sent, so responses on this connection are split to the client's
    // limit.
    maxFragmentSize = rpcBind.getMaxRecvFrag();
    RpcBindAck rr = sendBindAck(rpcBind);
    activityId = rpcBind.getSyntaxId();
  }

  private final RpcBindAck sendBindAck(RpcBind bind) throws IOException {
    RpcBindAck rr = null;
    MarshalStream newStream = new MarshalStream(true, debugStream);
    // The connection number doubles as the string argument given to the ack.
    rr = new RpcBindAck(bind, nextCallId++, connectionNumber + "");
    // Kept so handleAuthRequest and the first request can reach the ack's authenticator.
    currentCall = rr; // remember this request
    rr.writeTo(newStream);

    byte[] bytes = newStream.getBytes();
    // The fragment length is patched in after marshalling, since only then is the total size
    // known; the ack's auth length goes in with it.
    RpcHeader.writeFragmentLength(bytes, bytes.length, rr.getAuthLength(), true);
    newStream.dump(bytes);
    out.write(bytes);
    return rr;
  }

  private final void handleAuthRequest(UnmarshalStream stream) throws IOException {
    RpcHeader rpcHeader = new RpcHeader(stream);
    SpduMessage messages = new SpduMessage(stream, rpcHeader);
    // Without an authenticator or without an NT response the caller's names are still recorded,
    // but as unauthenticated.
    if (currentCall.ntlmAuth == null || messages.ntResponse == null) {
      callerCredentials = new CallerCredentialsImpl(messages.domain, messages.user, false);
    } else {
      boolean authenticated = currentCall.ntlmAuth.authenticate(messages.domain, messages.user,
          messages.ntResponse, messages.lmResponse);
      // store the name and authenticated flag
      callerCredentials = new CallerCredentialsImpl(messages.domain, messages.user, authenticated);
    }
  }

  private final void handleAlterContext(UnmarshalStream stream) throws IOException {
    RpcHeader rpcHeader = new RpcHeader(stream);
    RpcAlterContext altcont = new RpcAlterContext(stream, rpcHeader);
    activityId = altcont.getSyntaxId();
    // The reply reuses the client's association group and, unlike the bind ack, is written with
    // auth length 0.
    RpcBindAck rr = new RpcAlterContextResp(altcont, altcont.getAssocGroup(), connectionNumber + "");
    MarshalStream newStream = new MarshalStream(true, debugStream);
    rr.writeTo(newStream);

    byte[] bytes = newStream.getBytes();
    RpcHeader.writeFragmentLength(bytes, bytes.length, 0, true);
    newStream.dump(bytes);
    out.write(bytes);
  }

  static void setDebugStream(PrintStream newStream) {
  }

  static void addConnectionListener(ConnectionListener listener) {
    connectionListeners.addElement(listener);
  }

  static void removeConnectionListener(ConnectionListener listener) {
    connectionListeners.removeElement(listener);
  }

  private final void notifyConnectionListeners(boolean newConnection) throws IOException {
    // Listeners are consulted in registration order; the first one to return false aborts with an
    // IOException and later ones are not asked.
    for (Enumeration e = connectionListeners.elements(); e.hasMoreElements();) {
      ConnectionListener listener = (ConnectionListener) e.nextElement();
      if (newConnection) {
        // With no auth exchange yet, listeners see null domain and user and an unauthenticated
        // caller.
        String domain = callerCredentials == null ? null : callerCredentials.getCallerDomain();
        String user = callerCredentials == null ? null : callerCredentials.getCallerUser();
        boolean authenticated = callerCredentials == null ? false : callerCredentials.isCallerAuthenticated();
        if (!listener.newConnection(peerAddress, domain, user, authenticated)) {
          throw new IOException(ErrorMessages.CONNECTION_LISTENER_REJECTED_CONNECTION);
        }
      } else {
        listener.connectionClosed(peerAddress);
      }
    }
  }

  private final void handleRequest(UnmarshalStream stream) throws IOException {
    RpcHeader rpcHeader = new RpcHeader(stream);
    // The alloc hint is read only to move past it; context id and opnum are passed on to the
    // handler.
    long alloc_hint = stream.readUnsignedInt(decodeString(""), decodeString(""));
    int contextId = stream.readUnsignedShort(decodeString(""), decodeString(""));
    int opnum = stream.readUnsignedShort(decodeString(""), decodeString(""));

    // read the object uuid (the IPID), then the causality id of the ORPCTHIS
    Uuid ipid = null, causalityId = null;
    // Only calls with an object uuid carry the ORPCTHIS, so the causality id is read just in that
    // case and stays null otherwise.
    if (rpcHeader.hasObjectUuid()) {
      ipid = stream.readUuid(decodeString(""), decodeString(""));
      stream.setAlignmentEnabled(true);
      causalityId = readCausalityId(stream);
    }
    // Alignment is switched on in both cases before the handlers read the call arguments.
    stream.setAlignmentEnabled(true);
    // requests carrying an object uuid are handled by the oxid table
    if (ipid != null) {
      // Object calls return here without ever notifying listeners.
      connectionLabel = ErrorMessages.PRODUCT_NAME + decodeString("");
      OxidResolver.oxidTable.handleCall(this, stream, opnum, rpcHeader.getCallId(), contextId, ipid, causalityId,
          rpcHeader.getAuthLength(), callerCredentials, debugStream);
      return;
    }

    // Listeners run before the resolver sees the request, so a rejecting listener stops the call
    // with an IOException.
    if (notifyOnClose) {
      connectionLabel = ErrorMessages.PRODUCT_NAME + decodeString("");
      notifyOnClose = false;
      notifyConnectionListeners(true);
    }
    OxidResolver.instance.handleRequest(this, stream, opnum, rpcHeader.getCallId(), contextId, ipid, causalityId,
        rpcHeader.getAuthLength(), debugStream);
    return;
  }

  /**
   * Reads two unsigned shorts inside a nested trace, then two unsigned ints, the causality uuid
   * and an unsigned int that is nonzero when extension entries follow.
   */
  private final Uuid readCausalityId(UnmarshalStream stream) throws IOException {
    stream.beginTrace(decodeString(""));
    String name = stream.beginTrace(decodeString(""));
    stream.readUnsignedShort(decodeString(""), decodeString(""));
    stream.readUnsignedShort(decodeString(""), decodeString(""));

    stream.endTrace();
    stream.readUnsignedInt(decodeString(""), decodeString(""));
    stream.readUnsignedInt(decodeString(""), decodeString(""));
    Uuid uuid = stream.readUuid(decodeString(""), decodeString(""));
    long ibases = stream.readUnsignedInt(decodeString(""), decodeString(""));

    // skip over any extension entries that follow
    if (ibases != 0) {
      String ptr = stream.beginTrace(decodeString(""));
      // Each entry's size field tells skipBytes how many bytes of body follow its fixed fields.
      long nelems = stream.readUnsignedInt(decodeString(""), decodeString(""));
      stream.readUnsignedInt(decodeString(""), decodeString(""));

      for (int i = 0; i < nelems; i++) {
        ptr = stream.beginTrace(decodeString(""));
        stream.readUuid(decodeString(""), decodeString(""));

        long size = stream.readUnsignedInt(decodeString(""), decodeString(""));
        stream.readUuid(decodeString(""), decodeString(""));
        stream.readUnsignedInt(decodeString(""), decodeString(""));
        skipBytes(stream, size);
      }
      // After the entries the stream is realigned to 8 so the arguments that follow start on a
      // boundary.
      stream.alignTo(8);
      stream.endTrace();
    }
    stream.endTrace();
    return uuid;
  }

  private static void skipBytes(UnmarshalStream stream, long size) throws IOException {
    // Reads in chunks of at most 4096 bytes so a large size never needs one big buffer; size 10000
    // reads 4096, 4096, then 1808, and size 0 reads nothing.
    byte[] chunk = new byte[(int) Math.min(size, 4096)];
    long remaining = size;
    while (remaining > 0) {
      int n = (int) Math.min(remaining, chunk.length);
      stream.readFully(chunk, 0, n, decodeString(""));
      remaining -= n;
    }
  }

  // PDUFeedable implementation

  public void connectionClosed() {
  }

  /**
   * This method is called each time a Protocol Data Unit (PDU) is received.
   */
  public void newPDU(InputStream inStream) throws IOException {
    // Get our DTO
    IRpcCommonHeader dtoCommonHdr = (IRpcCommonHeader) InternalInstanciator.getObj(this);
    // Each PDU is read as the fixed common header, whose length and packet type codes come from
    // dtoCommonHdr by index, then the rest of the fragment whose length that header gives.
    pduCount++;
    // read in the header first
    UnmarshalStream stream = new UnmarshalStream(true, inStream, debugStream);
    byte[] headerBuf = new byte[dtoCommonHdr.getValue(21)];
    stream.readFully(headerBuf, 0, headerBuf.length, null);
    int bufLength = RpcHeader.readFragmentLength(headerBuf, true);

    // read in the rest of the fragment
    byte[] buf = new byte[bufLength];
    // A fragment length shorter than the header is logged and the PDU dropped; the connection
    // stays open for the next one.
    if (bufLength < headerBuf.length) {
      String[] args = new String[] { connectionLabel, Integer.toString(pduCount), Integer.toString(headerBuf.length),
          Integer.toString(bufLength) };
      Log.logMessage(ErrorMessages.translate(ErrorMessages.PDU_HEADER_LARGER_THAN_BODY, args));
      stream.dump(headerBuf);
      return;
    }
    // The header is copied to the front so buf holds the whole fragment, which each handler parses
    // again from the start.
    System.arraycopy(headerBuf, 0, buf, 0, headerBuf.length);
    stream.readFully(buf, headerBuf.length, bufLength - headerBuf.length, null);

    int type = RpcHeader.getPacketType(buf);
    // Every handled type is parsed from a fresh stream over buf, since the socket stream has
    // already been read past the fragment.
    if (type == dtoCommonHdr.getValue(3)) {
      stream.dump(buf);
      stream = new UnmarshalStream(true, new ByteArrayInputStream(buf), debugStream);
      handleBind(stream);
    } else if (type == dtoCommonHdr.getValue(6)) {
      stream = new UnmarshalStream(true, new ByteArrayInputStream(buf), debugStream);
      handleAlterContext(stream);
    } else if (type == dtoCommonHdr.getValue(8)) {
      stream = new UnmarshalStream(true, new ByteArrayInputStream(buf), debugStream);
      handleAuthRequest(stream);
    } else if (type == dtoCommonHdr.getValue(0)) {
      // release the authenticator used in the auth exchange
      if (currentCall.ntlmAuth != null) {
        // Reset before being dropped so its state is not reused; a request that arrives with no
        // prior bind fails here because currentCall is null.
        currentCall.ntlmAuth.reset();
        currentCall.ntlmAuth = null;
      }

      // Boxed as a Long to serve as the Hashtable key.
      Long callId = new Long(RpcHeader.readCallId(buf, true));

      ByteArrayOutputStream fragments = (ByteArrayOutputStream) fragmentBuffers.get(callId);
      if (fragments == null) {
        // A single-fragment request skips the buffer and goes straight to handleRequest.
        if (RpcHeader.hasLastFragment(buf)) {
          // if this is the last fragment then we can optimise and go
          // straight to the handle
          stream.dump(buf);
          stream = new UnmarshalStream(true, new ByteArrayInputStream(buf), debugStream);
          handleRequest(stream);
          return;
        }
      }
      // The header is parsed again from the buffered bytes to learn the auth length and whether an
      // object uuid is present.
      UnmarshalStream fragStream = stream.fromBytes(buf);
      RpcHeader hdr = new RpcHeader(fragStream);

      // work out how much of the tail contains padding and/or an auth trailer
      int tailLen = hdr.getAuthLength();
      if (tailLen != 0)
        tailLen += 8; // header is always 8 bytes
      // 24 bytes of common and request header, plus 16 for an object uuid; later fragments drop
      // these so their bodies join directly onto the first fragment's.
      int headerLen = 24 + (hdr.hasObjectUuid() ? 16 : 0);

      if (fragments == null) {
        // if fragments not created for this callId and NOT the last
        // fragment then
        // create it

        int allocHint = (int) fragStream.readUnsignedInt(decodeString(""), decodeString(""));
        // the buffer grows as further fragments arrive
        fragments = new ByteArrayOutputStream(buf.length);
        // The buffer starts at the first fragment's length and grows as further fragments are
        // appended.
        fragmentBuffers.put(callId, fragments);

        // The first fragment keeps its header, so the reassembled bytes parse as one request; for
        // example 100, 60 and 50 byte fragments with no auth and no uuid add 100, 36 and 26 bytes.
        fragments.write(buf, 0, buf.length - tailLen);
      } else if (!RpcHeader.hasLastFragment(buf)) {

        fragments.write(buf, headerLen, buf.length - tailLen - headerLen);
      } else {
        // The last fragment is appended with its tail intact, then the entry is removed so a
        // reused call id starts fresh.
        fragments.write(buf, headerLen, buf.length - headerLen);
        fragmentBuffers.remove(callId);
        byte[] bytes = fragments.toByteArray();
        fragStream.dump(bytes);
        stream = new UnmarshalStream(true, new ByteArrayInputStream(bytes), debugStream);
        handleRequest(stream);
      }
    } else {
      // Any other packet type is logged with its number and then ends processing with a
      // RuntimeException.
      stream.dump(buf);
      String[] args = new String[] { connectionLabel, Integer.toString(pduCount),
          Integer.toString(type) };
      Log.logMessage(ErrorMessages.translate(ErrorMessages.NON_REQUEST_PDU_RECEIVED_IN_CONNECTION_SERVER, args));
      throw new RuntimeException(ErrorMessages.translate(ErrorMessages.EXPECTED_REQUEST_BUT_GOT, Integer.toString(type)));
    }
  }

  final synchronized void sendResponse(ErrorStatusException response, long callId, int contextId) {
    IRpcCommonHeader dtoCommonHdr = (IRpcCommonHeader) InternalInstanciator.getObj(this);
    try {
      // The body is marshalled first so it can be appended after a header built from the type and
      // flag values at indexes 2 and 26.
      MarshalStream responseStream = new MarshalStream(true, debugStream);
      response.writeTo(responseStream);
      byte[] responseBytes = responseStream.getBytes();

      responseStream = new MarshalStream(true, debugStream);
      RpcHeader respHeader = new RpcHeader(dtoCommonHdr.getValue(2), dtoCommonHdr.getValue(26), callId);
      respHeader.writeTo(responseStream);
      // write response
      responseStream.writeBytes(responseBytes, 0, responseBytes.length, null);

      // write header containing fragment length
      byte[] bytes = responseStream.getBytes();
      // The fragment length covers header plus body; an IOException while writing is caught, so
      // the caller gets no signal.
      RpcHeader.writeFragmentLength(bytes, bytes.length, 0, true);
      responseStream.dump(bytes);

      out.write(bytes);
      out.flush();
    } catch (IOException e) {
    }
  }

  static final void writeFault(MarshalStream ms, AutomationException ae) throws IOException {
    ms.beginTrace(decodeString(""));
    // A zero field comes first; with no exception it is followed by a zero pointer and the trace
    // ends.
    ms.writeLongField(0, decodeString(""), decodeString(""));
    // without an exception only a null pointer is written
    if (ae == null) {
      ms.writeLongField(0, decodeString(""), decodeString(""));
      ms.endTrace();
      return;
    }
    // A nonzero pointer id from nextCallId marks that the error object follows.
    ms.writeLongField(ms.nextCallId(), decodeString(""), decodeString(""));
    ms.beginTrace(decodeString(""));
    ms.writeLongField(1, decodeString(""), decodeString(""));
    ms.writeLongField(0, decodeString(""), decodeString(""));
    ms.beginTrace(decodeString(""));
    ms.writeUuid(new Uuid(decodeString("")), decodeString(""));
    // measure the error object reference and pad its size to a multiple of 8
    MarshalStream scratch = new MarshalStream(true, null);
    // The error object reference is marshalled once into a scratch stream just to measure it and
    // again into stream2 for output.
    StdObjRef.writeErrorCustomObjRef(scratch, ae);
    int bufferSize = scratch.getBytes().length - 4;
    // The size, minus 4, is rounded up to a multiple of 8: 61 scratch bytes give 57, and 57 % 8 =
    // 1 pads 7 to make 64; when already a multiple, extra is 8 and nothing is added.
    int extra = 8 - (bufferSize % 8);
    ms.writeLongField(bufferSize + (extra == 8 ? 0 : extra), decodeString(""), decodeString(""));
    ms.writeUuid(new Uuid(decodeString("")), decodeString(""));
    MarshalStream stream2 = ms.newStream(true);
    StdObjRef.writeErrorCustomObjRef(stream2, ae);
    byte[] tmp = stream2.getBytes();
    ms.writeBytes(tmp, 0, tmp.length, null);
  }

  final synchronized void sendFragments(MarshalStream dataStream, long callId, int contextId, long authContextId) {
    // Get our DTO
    IRpcCommonHeader dtoCommonHdr = (IRpcCommonHeader) InternalInstanciator.getObj(this);
    int commonheadersize = 24;
    // Payload per fragment; a negotiated size of 5840 gives 5816, so 12000 bytes go out as 5816,
    // 5816 and 368.
    int maxSize = maxFragmentSize - commonheadersize;
    try {
      MarshalStream fragment = null;
      byte[] data = dataStream.getBytes();
      int offset;
      for (offset = 0; offset < data.length;) {
        int size = data.length - offset;
        if (size > maxSize) {
          size = maxSize;
          // Once any fragment has to be split, the auth context id is zeroed, so only a response
          // that fits in one fragment carries the auth trailer.
          authContextId = 0;
        }
        int flags = 0;
        // The first-fragment flag goes on offset 0 and the last-fragment flag on the piece that
        // reaches the end; a single fragment gets both.
        if (offset == 0)
          flags |= dtoCommonHdr.getValue(24);
        if (size == (data.length - offset))
          flags |= dtoCommonHdr.getValue(25);
        // write the header
        fragment = new MarshalStream(true, debugStream);
        RpcHeader rpcHeader = new RpcHeader(dtoCommonHdr.getValue(1), flags, callId);
        rpcHeader.writeTo(fragment);
        // write the alloc hint
        fragment.writeLongField(data.length, decodeString(""), decodeString(""));
        fragment.writeShortValue(contextId, decodeString(""), decodeString(""));
        fragment.writeByteValue(0, decodeString(""), decodeString(""));
        fragment.writeByteValue(0, decodeString(""), decodeString(""));
        // write the data
        fragment.writeBytes(data, offset, size, null);
        if (authContextId != 0) {
          // Write auth data
          fragment.beginTrace(decodeString(""));
          // x and y bracket writeHeader, and the difference y - x is written as the third trailer
          // byte after two fixed bytes.
          int x = fragment.position();
          fragment.setAlignmentEnabled(true);
          fragment.writeHeader(0x10);
          int y = fragment.position();
          fragment.writeByteValue(0x0A, decodeString(""), decodeString(""));
          fragment.writeByteValue(2, decodeString(""), decodeString(""));
          fragment.writeByteValue(y - x, decodeString(""), decodeString(""));
          fragment.writeByteValue(0, decodeString(""), decodeString(""));
          fragment.writeLongField(authContextId, decodeString(""), decodeString(""));

          // 16 verifier bytes with the first set to 1; this 16 is the auth length that
          // writeFragmentLength records below.
          byte[] emptyBytes = new byte[0x10]; // 0x10 = 16
          emptyBytes[0] = 1;

          fragment.writeBytes(emptyBytes, 0, emptyBytes.length, decodeString(""));
          fragment.endTrace();
        }
        byte[] bytes = fragment.getBytes();

        // set the fragment length
        RpcHeader.writeFragmentLength(bytes, bytes.length, authContextId != 0 ? 0x10 : 0, true);
        fragment.dump(bytes);

        out.write(bytes);
        out.flush();
        // Advancing by size ends the loop after the piece that carried the last-fragment flag.
        offset += size;
      }
    } catch (IOException e) {
    }
  }

  private static String decodeString(String x) {
    char[] x2 = x.toCharArray();
    int len = x2.length;
    for (int i = 0; i < len; i++) {
      // Each char is XORed with one of five constants chosen by index mod 5, so applying this
      // twice gives back the input.
      x2[i] ^= i % 5 == 0 ? 42 : i % 5 == 1 ? 41 : i % 5 == 2 ? 22 : i % 5 == 3 ? 37 : 7;
    }
    return new String(x2);
  }
}
