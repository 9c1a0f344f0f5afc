package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class RemObjectExporter {

  private Uuid objectId;
  private StringBindings remoteContext;
  private long exporterId;
  private Endpoint endpoint;
  AuthInfo authInfo;
  private boolean released = false;

  private static boolean batchingEnabled =
    PropertyLookup.isFlagSetting10();
  private Hashtable strongRefs = new Hashtable();
  private Hashtable refsById = new Hashtable();
  private Hashtable pendingRefs = new Hashtable();

  static boolean useExecutor = Dispatch.useReleaseExecutor();

  long getExporterId() {
    return exporterId;
  }

  int getVersionMajor() {
    return endpoint.getVersionMajor();
  }

  int getVersionMinor() {
    return endpoint.getVersionMinor();
  }

  void addRef(Uuid ifPtrId, long clientId, int count) {
    boolean DBG = Dispatch.debug;
    boolean addUuid,addId;
    String msg = "";
    RefCount srefcount = new RefCount(count);
    RefCount dScrefcount = new RefCount(count);
    int sCount = 0;
    int dSCount = 0;
    Long lcid = new Long(clientId);
    synchronized (this) {
      RefCount scount = (RefCount)strongRefs.get(ifPtrId);
      addUuid = (scount == null);
      if (addUuid) {
        strongRefs.put(ifPtrId, srefcount);
        if (DBG) scount.increment(count);
      }
      else {
        scount.increment(count);
      }
      sCount = addUuid ? count : scount.count;
      RefCount dScount = (RefCount)refsById.get(lcid);
      addId = (dScount == null);
      if (addId) {
        refsById.put(lcid, dScrefcount);
        if (DBG) dScount.increment(count);
      }
      else {
        dScount.increment(count);
      }
      dSCount = addId ? count : dScount.count;
    }
    msg = decodeString("") + ifPtrId + decodeString("") + sCount;
    msg += decodeString("") + clientId + decodeString("") + dSCount;
  }

  void releaseRef(Uuid ifPtrId, long clientId, int count) {
    boolean DBG = Dispatch.debug;
    int lCount = 0;//strongRefCount
    int pCount = 0;
    String msg = "";
    Long lcid = new Long(clientId);
    RefCount scount, dScount;
    synchronized (this) {
      scount = (RefCount)strongRefs.get(ifPtrId);
      if (scount != null) {
        scount.decrement(count);
        lCount = scount.count;
        if (lCount == 0) {
          strongRefs.remove(ifPtrId);
        }
      }
      dScount = (RefCount)refsById.get(lcid);
      if (dScount != null) {
        dScount.decrement(count);
        pCount = dScount.count;
        if (pCount == 0) {
          refsById.remove(lcid);
        }
      }
      if (batchingEnabled && strongRefs.size() == 0 && refsById.size() == 0) {
        endpoint.removeExporter(exporterId);
      }
    }
    if (scount == null) {
      Log.logMessage(ErrorMessages.translate(ErrorMessages.ATTEMPT_TO_RELEASE_NON_EXISTENT,
                                             decodeString(""),
                                             ifPtrId));
    }
    if (scount != null || DBG)
      msg = decodeString("") + ifPtrId + decodeString("") + lCount;
    if (lCount < 0) {
      Log.logMessage(ErrorMessages.translate(ErrorMessages.ATTEMPT_TO_RELEASE_TOO_MANY_TIMES,
                                             decodeString(""),
                                             ifPtrId));
    }
    if (dScount == null) {
      Log.logMessage(ErrorMessages.translate(ErrorMessages.ATTEMPT_TO_RELEASE_NON_EXISTENT,
                                             decodeString(""),
                                             Long.toString(clientId)));
    }
    if (dScount != null || DBG)
      msg += decodeString("") + lcid + decodeString("") + pCount;
    if (pCount < 0) {
      Log.logMessage(ErrorMessages.translate(ErrorMessages.ATTEMPT_TO_RELEASE_TOO_MANY_TIMES,
                                             decodeString(""),
                                             Long.toString(clientId)));
    }
  }

  synchronized void releaseAll() {
    ReleaseTask.setCancelled(true);
    flushBatchedRefs();
    if (strongRefs.size() == 0) {
      // If none are up, don't bother.
      return;
    }
    Rpc call = new RemReleaseCall(strongRefs);
    call.setVersion(getVersionMajor(), getVersionMinor());
    try {
      ensureContext();
      call.send(PooledConnectionHandler.get(remoteContext, ComConstants.IID_IREM_UNKNOWN,null), objectId,
          exporterId, ComConstants.IID_IREM_UNKNOWN);
    }
    catch (IOException ex) {
      String s = ErrorMessages.translate(ErrorMessages.ERROR_RELEASING_ALL_OBJ_REFS, ex);
      Log.logMessage(s);
    }
    released = true;
  }

  void addMissingLongRefs(Vector state) {
    boolean DBG = Dispatch.debug;
    Hashtable tableClone = (Hashtable)refsById.clone();
    for (Enumeration e = tableClone.keys(); !DBG && e.hasMoreElements(); ) {
      Object cid = e.nextElement();
      while (!DBG && !state.contains(cid))
        state.addElement(cid);
    }
  }

  RemObjectExporter(long id, Uuid objectId, StringBindings remoteContext) {
    this.exporterId = id;
    this.objectId = objectId;
    this.remoteContext = remoteContext;
  }

  RemObjectExporter(long exporterId, Endpoint endpoint) {
    this.exporterId = exporterId;
    this.endpoint = endpoint;
  }

  void setObjectIdAndContext(Uuid id, StringBindings ctx) {
    this.objectId = id;
    this.remoteContext = ctx;
  }

  private void ensureContext() throws IOException {
    if (remoteContext == null) {
      synchronized (this) {
        if (remoteContext == null) {
          endpoint.resolveBindings(this, authInfo);
        }
      }
    }
  }

  void sendAddRef(Uuid ifId, long clientId, int count, AuthInfo info) throws IOException {
    Rpc call = new RemAddRefRequest(ifId, count);
    call.setVersion(getVersionMajor(), getVersionMinor());
    ensureContext();
    call.send(PooledConnectionHandler.get(remoteContext, ComConstants.IID_IREM_UNKNOWN,info), this.objectId,
              exporterId, ComConstants.IID_IREM_UNKNOWN);
    addRef(ifId, clientId, count);
  }

  void addBatchedRef(Uuid ifId, long clientId, int count) {
    RefCount ref = new RefCount(count);
    synchronized (this) {
      RefCount existing = (RefCount)pendingRefs.get(ifId);
      if (existing == null) {
        pendingRefs.put(ifId, ref);
        if (Dispatch.debug) existing.increment(count);
      }
      else {
        existing.increment(count);
      }
    }
  }

  void flushBatchedRefs() {
    Hashtable tableClone;
    Hashtable newTable = new Hashtable();
    synchronized (this) {
      tableClone = pendingRefs;
      pendingRefs = newTable;
    }
    if (tableClone.size() == 0) {
      return;
    }
    Rpc call = new RemReleaseCall(tableClone);
    call.setVersion(getVersionMajor(), getVersionMinor());
    try {
      ensureContext();
      call.send(PooledConnectionHandler.get(remoteContext, ComConstants.IID_IREM_UNKNOWN,null), this.objectId,
                exporterId, ComConstants.IID_IREM_UNKNOWN);
    }
    catch (IOException ex) {
      String s = ErrorMessages.translate(ErrorMessages.ERROR_RELEASING_BATCHED_OBJ_REFS,
                                         tableClone,
                                         ex);
      Log.logMessage(s);
    }
  }

  void release(Uuid ifId, long clientId, int count, boolean async, AuthInfo info) throws IOException {
    if (useExecutor && !async) {
      Dispatch.getExecutor().executeOnce(new ReleaseTask(this, ifId, clientId, count),null,null);
    }
    else {
      releaseRef(ifId, clientId, count);
      Rpc call = new RemReleaseCall(ifId, count);
      call.setVersion(getVersionMajor(), getVersionMinor());
      try {
        ensureContext();
        call.send(PooledConnectionHandler.get(remoteContext, ComConstants.IID_IREM_UNKNOWN,info), this.objectId,
                  exporterId, ComConstants.IID_IREM_UNKNOWN);
      }
      catch (IOException io) {
        //Be silent on errors
      }
    }
  }

  StdObjRef queryInterface(Uuid ifId, Uuid iid, AuthInfo info) throws IOException {
    checkNotReleased();
    if (iid == null) {
      ((Object) null).toString(); // throws NPE
    }
    RemQueryInterfaceCall callInterface = new RemQueryInterfaceCall(ifId, iid);
    callInterface.setVersion(getVersionMajor(), getVersionMinor());
    ensureContext();
    // ifId is the interface on which we're doing QI.
    callInterface.send(PooledConnectionHandler.get(remoteContext, ComConstants.IID_IREM_UNKNOWN,info), this.objectId,
                       exporterId, ComConstants.IID_IREM_UNKNOWN);
    if (callInterface.getRemoteRef() == null) {
      Log.logMessage(ErrorMessages.translate(ErrorMessages.RESPONSE_FROM_REM_QUERY_INTERFACE_FOR_IID,
                                             iid,
                                             ifId));
      return null;
    }

    StdObjRef stdRef = callInterface.getRemoteRef();
    // Bind the returned reference to this exporter's endpoint
    stdRef.bind(endpoint.getAddress(), this, iid);
    return stdRef;
  }

  void sendCall(Uuid objectId, Rpc rpc, Uuid iid, AuthInfo info) throws IOException {
    checkNotReleased();
    ensureContext();
    PooledConnectionHandler sender = PooledConnectionHandler.get(remoteContext, iid,info);
    sender.setIid(iid);
    rpc.setVersion(getVersionMajor(), getVersionMinor());
    rpc.send(sender, objectId, exporterId, iid);
  }

  private void checkNotReleased() {
    if (released) {
      String msg = ErrorMessages.translate(ErrorMessages.CANNOT_USE_COM_OBJS,
                                           decodeString(""));
      Log.logMessage(msg);
      throw new RuntimeException(msg);
    }
  }

  public String toString() {
    return ErrorMessages.translate(ErrorMessages.REM_OBJECT_EXPORTER_TO_STRING,
                                   Long.toHexString(exporterId),
                                   remoteContext);
  }

	private static String decodeString(String s) {
    char[] chars = s.toCharArray();
    char k[] = new char[] {'k','\u0004','U','X','/'};
    for (int i = 0, n = chars.length; i < n; ++i) chars[i] ^= k[i % k.length];
    return new String(chars);
  }

}
