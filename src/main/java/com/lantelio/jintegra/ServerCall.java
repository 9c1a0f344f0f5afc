/*
 * start looks up the target object's proxy to get its thread context and hands the call to the
 * executor, answering RPC_S_SERVER_TOO_BUSY when the executor declines it. execute writes the
 * call's result into a fresh body stream, then writes the ORPCTHAT, padding to 8 bytes and the
 * body into the response, and sends it in fragments. A fault raised as ErrorStatusException goes
 * back with its own status; any other failure is logged and answered with RPC_E_UNEXPECTED.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.Executable;

/**
 * One incoming call on an exported object, run on the executor in the execution context of
 * the object it is for. Calls on the IRemUnknown IPID (the one ResolveOxid hands out) go to the
 * LicenseRegistry; the others to the ComObjectProxy that has the IPID. The reply is the
 * ORPCTHAT followed by the body; a failure goes back as a fault.
 * <p>
 * LicenseRegistry.handleCall passes on the values in the order ServerConnection gives them:
 * operation number, call id, presentation context id, IPID, causality id, auth level.
 */
final class ServerCall implements Executable
{
  // RPC_S_PROCNUM_OUT_OF_RANGE, RPC_S_SERVER_TOO_BUSY, RPC_E_INVALID_OBJECT, RPC_E_UNEXPECTED
  private static final long BAD_OPNUM = 1745L, TOO_BUSY = 1723L, INVALID_OBJECT = 0x80010114L,
    UNEXPECTED = 0x8001FFFFL;

  private final LicenseRegistry registry;
  private final ServerConnection connection;
  private final UnmarshalStream request;
  private final MarshalStream response;
  private final int opnum;
  private final long callId;
  private final int contextId;
  private final Uuid ipid;
  private final CallerCredentials credentials;

  ServerCall(LicenseRegistry registry, ServerConnection connection, UnmarshalStream request,
    MarshalStream response, int opnum, long callId, int contextId, Uuid ipid, Uuid causalityId,
    int authLevel, CallerCredentials credentials)
  {
    this.registry = registry;
    this.connection = connection;
    this.request = request;
    this.response = response;
    this.opnum = opnum;
    this.callId = callId;
    this.contextId = contextId;
    this.ipid = ipid;
    this.credentials = credentials;
  }

  /** Hands the call to the executor, in the context of the object it is for. */
  static void start(ServerCall call)
  {
    ComObjectProxy proxy = LicenseRegistry.findByIpid(call.ipid);
    // When no proxy has the IPID, the call runs with a null context.
    Object context = proxy == null ? null : proxy.threadContext;

    if (!Dispatch.getExecutor().executeOnce(call, context, call.credentials))
      call.connection.sendResponse(new ErrorStatusException(TOO_BUSY), call.callId, call.contextId);
  }

  public void execute()
  {
    try
    {
      // The body goes to its own stream first, so that the ORPCTHAT, whose error part depends on
      // the outcome, can be written ahead of it.
      MarshalStream body = response.newStream(true);
      AutomationException ae = null;

      if (ipid.equals(LicenseRegistry.getLocalUuid()))
      {
        // Only operations 3 to 5 exist on that IPID; any other number is refused with
        // RPC_S_PROCNUM_OUT_OF_RANGE.
        switch (opnum)
        {
          case 3: // RemQueryInterface
          registry.handleQueryInterface(request, body);
          break;

          case 4: // RemAddRef
          registry.handleRemAddRef(request, body);
          break;

          case 5: // RemRelease
          registry.handleRemRelease(request, body);
          break;

          default:
          throw new ErrorStatusException(BAD_OPNUM);
        }
      }
      else
      {
        ComObjectProxy proxy = LicenseRegistry.findByIpid(ipid);
        if (proxy == null)
          throw new ErrorStatusException(INVALID_OBJECT);
        // ae stays null for the IRemUnknown operations; an exception returned here travels inside
        // the ORPCTHAT, and the call is still answered with a normal response.
        ae = proxy.dispatchRequest(request, body, ipid, opnum);
      }

      // ORPCTHAT, with the error information of a failed call
      ServerConnection.writeFault(response, ae);
      // Pads to 8 bytes before the body is copied in.
      response.writeHeader(8);
      byte[] bytes = body.getBytes();
      response.writeBytes(bytes, 0, bytes.length, null);

      // A failure while sending here also falls into the handlers below, which then try to send a
      // fault.
      connection.sendFragments(response, callId, contextId, 0L);
    }
    catch (ErrorStatusException ese)
    {
      connection.sendResponse(ese, callId, contextId);
    }
    catch (Throwable t)
    {
      Log.printStackTrace(t);
      connection.sendResponse(new ErrorStatusException(UNEXPECTED), callId, contextId);
    }
  }
}
