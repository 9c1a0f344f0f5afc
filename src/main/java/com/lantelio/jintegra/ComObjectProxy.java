/*
 * Exposes a Java object to remote COM clients. Each instance takes an object ID and a set of IPIDs
 * and maps them to itself in LicenseRegistry. dispatchRequest receives each incoming call with its
 * IPID and operation number and sends it to a handler for IDispatch, IConnectionPointContainer,
 * IConnectionPoint, ISupportErrorInfo, the collection or connection-enumeration interfaces, or to
 * invokeMember for interfaces described by an InterfaceDesc. Handlers read NDR inputs from an
 * UnmarshalStream and write results and a status to a MarshalStream. Lifetime follows refCount:
 * handing out objrefs adds references, and reaching zero, directly or through the orphan check in
 * getRemainingLifetime, runs releaseResources.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Wraps a Java object exported as a COM object.
 */
final
class ComObjectProxy
  extends ObjectProxy
{
/**
 * Interface descriptions, indexed by the IPID they are exported under.
 */
  private Hashtable interfaceDescs = new Hashtable();

/**
 * Connection points, indexed by their IPID, so their IPIDs can be freed.
 */
  private Hashtable sinkProxies = new Hashtable();

/**
 * Used to allocate an ID for each proxy.
 */
  private static long nextObjectId = System.currentTimeMillis();
  /**
   * nextObjectId is seeded from the clock when the class loads and is only incremented while
   * idLock is held, so concurrent constructions still draw distinct IDs within one run.
   */
  private static Object idLock = new Object();

/**
 * The ID used in ObjRefs to identify this proxy.
 */
  private long objectId;

/**
 * The IPIDs to which the various interfaces are exported.
 */
  private Uuid iDispatchIpid = new Uuid();
  /**
   * The constructors register five of these IPIDs with LicenseRegistry, and releaseResources
   * removes each one that is non-null.
   */
  private Uuid connectionPointContainerIpid = new Uuid();
  private Uuid supportErrorInfoIpid = new Uuid();
  private Uuid collectionIpid = new Uuid();
  private Uuid extraIpid = new Uuid();
  private Uuid enumConnectionsIpid = new Uuid();

/**
 * The current number of outstanding references.
 */
  long refCount = 0;

/**
 * Time of the last call to touch().
 */
  private long lastUsedTime = System.currentTimeMillis();

/**
 * Instance count, for diagnostics.
 */
  int instanceNumber; 
  /**
   * instanceCounter supplies each new proxy's instanceNumber in both constructors.
   */
  static volatile int instanceCounter = 0;

  Throwable lastError = null;

/**
 * Adds to the outstanding reference count.
 */
  synchronized void addRefs(int count)
  {
    // Synchronized with releaseRefs and getRemainingLifetime, so count changes and the release at
    // zero do not interleave.
    refCount += count;

    // Any new reference cancels a pending idle deadline by resetting countZeroTime to 0; a value
    // of -1 is never changed here.
    if (countZeroTime != -1)
      countZeroTime = 0;
  }

/**
 * Removes from the outstanding reference count, releasing all resources
 * when it reaches 0.
 */
  synchronized void releaseRefs(long count)
  {
    // When the count falls to exactly 1 with an idle timeout set, the deadline is armed. The
    // constructors hold one extra reference in that mode, so 1 means only that reference is left.
    // For example, with refCount 3 and idleTimeout 60000, releaseRefs(2) sets countZeroTime to one
    // minute from now.
    refCount -= count;
    // Only an exact zero triggers cleanup, and releaseResources runs while this object's lock is
    // still held.
    if (refCount == 0)
    {
      releaseResources();
    }
    else
      if (countZeroTime != -1)
        if (refCount == 1)
          if (ObjectProxy.idleTimeout != 0)
        countZeroTime = System.currentTimeMillis() + ObjectProxy.idleTimeout;
  }

/**
 * Returns the time until this proxy should next be checked. If it has not
 * been used for more than six minutes, all references are released.
 */
  synchronized long getRemainingLifetime(long now)
  {
    // A proxy with no references has nothing to expire, so the checker is told to return after the
    // normal sleep interval.
    if (refCount == 0)
      return ComConstants.PONG_SLEEP_INTERVAL_MILLIS;

    // Example: with a 360000 ms orphan timeout and a last use 400000 ms ago, the test holds and
    // every outstanding reference is dropped at once.
    if (lastUsedTime < now - ComConstants.ORPHAN_TIMEOUT_MILLIS)
    {
      // Releasing the whole count brings it to zero, which runs releaseResources; the nested
      // synchronized call re-enters the lock this thread already holds.
      releaseRefs(refCount);
      return ComConstants.PONG_SLEEP_INTERVAL_MILLIS;
    }

    // Otherwise the result is the time left until the orphan deadline. For example, a last use
    // 60000 ms ago with a 360000 ms timeout gives 300000.
    return (lastUsedTime + ComConstants.ORPHAN_TIMEOUT_MILLIS) - now;
  }

/**
 * Release any exported sub-objects.
 */
  private void releaseResources()
  {
    // Removing an IPID from LicenseRegistry stops it from being mapped to this proxy.
    if (iDispatchIpid != null)
      LicenseRegistry.removeIpid(iDispatchIpid);
    if (connectionPointContainerIpid != null)
      LicenseRegistry.removeIpid(connectionPointContainerIpid);
    if (supportErrorInfoIpid != null)
      LicenseRegistry.removeIpid(supportErrorInfoIpid);
    if (collectionIpid != null)
      LicenseRegistry.removeIpid(collectionIpid);
    if (extraIpid != null)
      LicenseRegistry.removeIpid(extraIpid);
    if (enumConnectionsIpid != null)
    {
      LicenseRegistry.removeIpid(enumConnectionsIpid);
      // When this proxy wraps a connection enumerator, that enumerator is also told to release
      // what it keeps under this IPID.
      if (wrapped instanceof ConnectionPointEnumerator)
      {
        ((ConnectionPointEnumerator)wrapped).release(enumConnectionsIpid);
      }
    }

    // interfaceDescs holds the IPIDs issued on demand by getInterfaceRef and registerInterface.
    if (interfaceDescs != null)
      for (Enumeration e = interfaceDescs.keys(); e.hasMoreElements() ; )
        LicenseRegistry.removeIpid((Uuid)e.nextElement());

    // findConnectionPoint stores connection point IPIDs in sinkProxies, and they are dropped from
    // both the table and the registry.
    if (sinkProxies != null)
      for (Enumeration e = sinkProxies.keys(); e.hasMoreElements() ; )
      {
        Uuid sinkIpid = (Uuid)e.nextElement();

        sinkProxies.remove(sinkIpid);
        LicenseRegistry.removeIpid(sinkIpid);
      }
      
    if (connectionPoints != null)
      for (Enumeration e = connectionPoints.keys(); e.hasMoreElements() ; )
      {
        Uuid sinkIpid = (Uuid)e.nextElement();

        connectionPoints.remove(sinkIpid);
        LicenseRegistry.removeIpid(sinkIpid);
      }

    // After the IPIDs are removed, the object ID and the export entry go, and then ComReleaser
    // receives the wrapped object before this proxy lets go of it.
    LicenseRegistry.removeOid(objectId);
    LicenseRegistry.unexport(wrapped);

    ComReleaser.release(wrapped);

    wrapped = null;
    enumerators = null;
  }

  /**
   * Returns the timestamp that touch maintains and that getRemainingLifetime compares with the
   * orphan timeout.
   */
  long getLastUsedTime()
  {
    return lastUsedTime;
  }

  /**
   * Each call pushes back the orphan deadline, because getRemainingLifetime measures idleness from
   * this time.
   */
  void touch()
  {
    lastUsedTime = System.currentTimeMillis();
  }

/**
 * Creates a ComObjectProxy with a new object ID. Registers the IPIDs for
 * the various interfaces exported in the export table.
 */
  ComObjectProxy(Object target, Object originalObject)
  {
    super(target, originalObject);

    instanceNumber = instanceCounter++; 

    // The creating side holds the first reference.
    addRefs(1);

    // The ID is drawn under idLock, so two proxies built at the same moment do not share one.
    synchronized (idLock)
    {
      objectId = nextObjectId++;
    }

    // Each IPID is mapped to this proxy so calls arriving on it can be routed here.
    LicenseRegistry.registerIpid(iDispatchIpid, this);
    LicenseRegistry.registerIpid(connectionPointContainerIpid, this);
    LicenseRegistry.registerIpid(supportErrorInfoIpid, this);
    LicenseRegistry.registerIpid(collectionIpid, this);
    LicenseRegistry.registerIpid(enumConnectionsIpid, this);

    // The object ID is mapped to this proxy as well, and releaseResources removes it through
    // removeOid.
    LicenseRegistry.registerOid(objectId, this);

    // With an idle timeout, an extra reference is held so that releaseRefs sees 1 instead of 0
    // once clients release theirs, and arms the idle deadline instead of releasing.
    if (ObjectProxy.idleTimeout != 0)
      addRefs(1);
  }

/**
 * Creates a ComObjectProxy with the given object ID and no initial
 * reference.
 */
  ComObjectProxy(Object target, long objectId, Object originalObject)
  {
    // Unlike the other constructor, this one adopts the caller's object ID and adds no reference
    // for the creator; only the idle-timeout reference may be added below.
    super(target, originalObject);

    instanceNumber = instanceCounter++; 

    this.objectId = objectId;

    LicenseRegistry.registerIpid(iDispatchIpid, this);
    LicenseRegistry.registerIpid(connectionPointContainerIpid, this);
    LicenseRegistry.registerIpid(supportErrorInfoIpid, this);
    LicenseRegistry.registerIpid(collectionIpid, this);
    LicenseRegistry.registerIpid(enumConnectionsIpid, this);

    LicenseRegistry.registerOid(objectId, this);

    if (ObjectProxy.idleTimeout != 0)
      addRefs(1);
  }

/**
 * Returns a StdObjRef pointing at the IDispatch IPID, adding its references.
 */
  StdObjRef getStdObjRef()
  {
    // The objref combines this proxy's object ID, the registry start time and the resolver's
    // bindings, and points at the IDispatch IPID.
    StdObjRef stdObjRef = new StdObjRef(objectId, LicenseRegistry.getStartTime(),
      OxidResolver.getBindings(), iDispatchIpid);
    // The count grows by the public references the objref grants, so the client's later releases
    // balance out. For example, an objref carrying 5 public refs raises refCount by 5.
    addRefs(stdObjRef.getCPublicRefs());

    return stdObjRef;
  }

  /**
   * Works like getStdObjRef but targets the given IPID; getInterfaceRef and findConnectionPoint
   * use it, so every reference they return also counts here.
   */
  StdObjRef getStdObjRefFor(Uuid ipid)
  {
    StdObjRef stdObjRef = new StdObjRef(objectId, LicenseRegistry.getStartTime(),
      OxidResolver.getBindings(), ipid);
    addRefs(stdObjRef.getCPublicRefs());
    return stdObjRef;
  }

/**
 * Dispatches a call on one of this proxy's IPIDs to the handler for the
 * interface exported under it.
 */
  AutomationException dispatchRequest(UnmarshalStream ndr, MarshalStream response,
    Uuid ipid, int opNum)
    throws IOException
  {
    // ae stays null on every route except invokeMember, whose AutomationException is passed back
    // to the caller.
    AutomationException ae = null;

    // sinkProxies is checked before the fixed IPIDs. Any IPID no fixed handler claims goes to
    // invokeMember, which refuses IPIDs absent from interfaceDescs.
    if (ipid.equals(connectionPointContainerIpid))
      handleConnectionPointContainerCall(ndr, response, opNum);
    else
    if (sinkProxies.containsKey(ipid))
      handleConnectionPointCall(ndr, response, opNum, ipid);
    else
    if (ipid.equals(iDispatchIpid))
      handleIDispatchCall(ndr, response, opNum);
    else
    if (ipid.equals(supportErrorInfoIpid))
      handleISupportErrorInfoCall(ndr, response, opNum);
    else
    if (ipid.equals(collectionIpid))
      handleCollectionCall(ndr, response, opNum);
    else
    if (ipid.equals(enumConnectionsIpid))
      handleEnumConnectionPointsCall(ndr, response, opNum, ipid);
    else
      ae = invokeMember(ndr, response, ipid, opNum);

    return ae;
  }

  private void handleCollectionCall(UnmarshalStream ndr, MarshalStream response,
    int opNum)
    throws IOException
  {
    // Neither supported operation reads its inputs; each writes three fixed long fields. Any other
    // operation number is logged and refused with an ErrorStatusException.
    switch (opNum)
    {
      case 3:
      response.writeLongField(1L, decrypt(""), decrypt(""));
      response.writeLongField(1L, decrypt(""), decrypt(""));
      response.writeLongField(1L, decrypt(""), decrypt(""));
      return;

      case 5:
      response.writeLongField(1L, decrypt(""), decrypt(""));
      response.writeLongField(1L, decrypt(""), decrypt(""));
      response.writeLongField(0L, decrypt(""), decrypt(""));
      return;

      default:
      Log.log(Log.LEVEL_ERROR, ErrorMessages.translate(ErrorMessages.ITYPE_INFO_METHOD_NOT_IMPLEMENTED, Integer.toString(opNum)));
      throw new ErrorStatusException(1745L);
    }
  }

  private void handleISupportErrorInfoCall(UnmarshalStream ndr, MarshalStream response,
    int opNum)
    throws IOException
  {
    // The requested IID is read and discarded, and a zero status is written, so every interface
    // gets the same answer.
    switch (opNum)
    {
      case 3: // InterfaceSupportsErrorInfo
      ndr.beginTrace(decrypt(""));
      ndr.readUuid(decrypt(""), decrypt(""));
      ndr.endTrace();

      response.beginTrace(decrypt(""));
      response.writeLongField(0L, decrypt(""), decrypt(""));
      response.endTrace();
      return;

      default:
      Log.log(Log.LEVEL_ERROR,
        ErrorMessages.translate(ErrorMessages.ISUPPORT_ERROR_INFO_METHOD_NOT_IMPLEMENTED,
        Integer.toString(opNum)));
    }
    // Reached only from the default case, since the supported case returns first.
    throw new ErrorStatusException(1745L);
  }

  private void handleConnectionPointCall(UnmarshalStream ndr, MarshalStream response,
    int opNum, Uuid sinkIpid)
    throws IOException
  {
    // sinkIpid is the key that dispatchRequest found in sinkProxies, so each handler looks up the
    // connection point proxy by it.
    switch (opNum)
    {
      case 5: // IConnectionPoint.Advise
      invokeSinkMethod(ndr, response, sinkIpid);
      return;

      case 6: // IConnectionPoint.Unadvise
      releaseSink(ndr, response, sinkIpid);
      return;

      case 7: // IConnectionPoint.EnumConnections
      enumConnections(ndr, response, sinkIpid);
      return;

      default:
      Log.log(Log.LEVEL_ERROR,
        ErrorMessages.translate(ErrorMessages.ICONNECTION_POINT_METHOD_NOT_IMPLEMENTED,
        Integer.toString(opNum)));
    }

    throw new ErrorStatusException(1745L);
  }

/**
 * Passes the client's sink to the connection point and returns the cookie
 * it yields.
 */
  private void invokeSinkMethod(UnmarshalStream ndr, MarshalStream response, Uuid sinkIpid)
    throws IOException
  {
    // The leading unsigned int is read and ignored, and then the client's sink objref is
    // unmarshalled from the stream.
    ndr.beginTrace(decrypt(""));
    ndr.readUnsignedInt(decrypt(""), decrypt(""));
    StdObjRef objRef = new StdObjRef(false, ndr);
    ndr.endTrace();
    try
    {
      ConnectionPointProxy sinkProxy = (ConnectionPointProxy)sinkProxies.get(sinkIpid);

      // exportObject takes the client's sink and returns the cookie the client later sends to
      // Unadvise.
      long cookie = sinkProxy.exportObject(objRef);

      response.beginTrace(decrypt(""));
      response.writeLongField(cookie, decrypt(""), decrypt(""));
      response.writeLongField(0L, decrypt(""), decrypt(""));
      response.endTrace();
    }
    catch (InvocationTargetException ite)
    {
      // A failure is logged and rethrown as a RuntimeException, and nothing is written to the
      // response in that case.
      Log.logMessage(ErrorMessages.translate(ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, ite));
      ite.getTargetException().printStackTrace();
        
      throw new RuntimeException(
        ErrorMessages.translate(ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED,
          ite.getTargetException()));
    }
    catch (Exception e)
    {
      Log.logMessage(ErrorMessages.translate(ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, e));
      e.printStackTrace();
        
      throw new RuntimeException(
        ErrorMessages.translate(ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, e));
    }
  }

/**
 * Releases the sink with the cookie sent by the client.
 */
  private void releaseSink(UnmarshalStream ndr, MarshalStream response, Uuid sinkIpid)
    throws IOException
  {
    ndr.beginTrace(decrypt(""));
    long cookie = ndr.readUnsignedInt(decrypt(""), decrypt(""));
    ndr.endTrace();
    
    // status keeps its failure value unless releaseDispatch returns normally.
    long status = 0x80020009L;
    try
    {
      ConnectionPointProxy sinkProxy = (ConnectionPointProxy)sinkProxies.get(sinkIpid);

      sinkProxy.releaseDispatch(cookie);
      status = 0;
    }
    catch (IllegalAccessException iae)
    {
      Log.logMessage(ErrorMessages.translate(ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, iae));
        
      throw new RuntimeException(
        ErrorMessages.translate(ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, iae));
    }
    catch (InvocationTargetException ite)
    {
      Log.logMessage(ErrorMessages.translate(ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, ite));
        
      throw new RuntimeException(
        ErrorMessages.translate(ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED,
          ite.getTargetException()));
    }
    finally
    {
      // Because this is in finally, the status is written even while an exception is being
      // rethrown, so the response holds the failure code before the RuntimeException propagates.
      response.beginTrace(decrypt(""));
      response.writeLongField(status, decrypt(""), decrypt(""));
      response.endTrace();
    }
  }

/**
 * Returns an enumerator over the connections of a connection point.
 */
  private void enumConnections(UnmarshalStream ndr, MarshalStream response, Uuid ipid)
    throws IOException
  {
    // The call takes no inputs, so the trace opens and closes without reading anything.
    ndr.beginTrace(decrypt(""));
    ndr.endTrace();

    response.beginTrace(decrypt(""));
    // A fresh pointer ID from the response stream comes before the marshalled interface pointer.
    response.writeLongField(response.nextCallId(), decrypt(""), decrypt(""));

    ConnectionPointProxy proxy = (ConnectionPointProxy)sinkProxies.get(ipid);
    // Each call wraps the connection point proxy in a new ConnectionPointEnumerator and returns a
    // reference to it as IEnumConnections.
    LicenseRegistry.getObjRef2(new ConnectionPointEnumerator(proxy), ComConstants.IID_IENUM_CONNECTIONS, null)
      .marshal(response, ComConstants.IID_IENUM_CONNECTIONS, false);

    response.writeLongField(0L, decrypt(""), decrypt(""));
    response.endTrace();
  }

  private void handleEnumConnectionPointsCall(UnmarshalStream ndr,
    MarshalStream response, int opNum, Uuid ipid)
    throws IOException
  {
    // Only Next is supported; any other operation number is logged and refused.
    switch (opNum)
    {
      case 3: // Next
      enumConnectionPoints(ndr, response, ipid);
      break;

      default:
      Log.log(Log.LEVEL_ERROR,
        ErrorMessages.translate(ErrorMessages.IENUM_CONNECTION_POINTS_METHOD_NOT_IMPLEMENTED,
        Integer.toString(opNum)));
      throw new ErrorStatusException(1745L);
    }
  }

  private void enumConnectionPoints(UnmarshalStream ndr, MarshalStream response, Uuid ipid)
    throws IOException
  {
    ndr.beginTrace(decrypt(""));
    // total is the number of entries requested. As an unsigned 32-bit value it may exceed the int
    // range, so it is kept in a long.
    long total = ndr.readUnsignedInt(decrypt(""), decrypt(""));
    // This handler is reached through enumConnectionsIpid, and the wrapped object is cast to the
    // enumerator that serves it.
    ConnectionPointEnumerator cpe = (ConnectionPointEnumerator)wrapped;

    ndr.endTrace();

    // Fetch in growing batches, so storage follows what the enumerator holds
    long[] cookies = new long[0];
    StdObjRef[] sinkObjRefs = new StdObjRef[0];
    int returned = 0;
    // Batches double in size. For example, with total 5 and a full enumerator, the sizes are 1,
    // then 2, then min(2, 4) = 2, and the loop ends with returned = 5.
    int batch = 1;

    while (returned < total)
    {
      int wanted = (int)Math.min(total - returned, (long)batch);
      long[] batchCookies = new long[wanted];
      StdObjRef[] batchObjRefs = new StdObjRef[wanted];

      // next fills at most wanted slots and returns how many it filled.
      int got = cpe.next(ipid, batchCookies, batchObjRefs);
      // A zero or negative result ends the loop and keeps what was already collected.
      if (got <= 0)
        break;

      // Both arrays are rebuilt at exactly returned + got entries, with the new batch appended
      // after the earlier ones.
      long[] newCookies = new long[returned + got];
      StdObjRef[] newObjRefs = new StdObjRef[returned + got];
      System.arraycopy(cookies, 0, newCookies, 0, returned);
      System.arraycopy(sinkObjRefs, 0, newObjRefs, 0, returned);
      System.arraycopy(batchCookies, 0, newCookies, returned, got);
      System.arraycopy(batchObjRefs, 0, newObjRefs, returned, got);
      cookies = newCookies;
      sinkObjRefs = newObjRefs;
      returned += got;

      // A batch shorter than requested means the enumerator has no more entries.
      if (got < wanted)
        break;

      // The doubling is capped at Integer.MAX_VALUE so the int batch size cannot overflow.
      batch = (int)Math.min(2L * batch, (long)Integer.MAX_VALUE);
    }

    response.beginTrace(decrypt(""));
    // The reply starts with the requested count, a zero field and the number returned, followed by
    // each cookie written twice.
    response.writeLongField(total, decrypt(""), decrypt(""));
    response.writeLongField(0L, decrypt(""), decrypt(""));
    response.writeLongField(returned, decrypt(""), decrypt(""));
    for (int i = 0; i < returned; ++i)
    {
      response.writeLongField(cookies[i], decrypt(""), decrypt(""));
      response.writeLongField(cookies[i], decrypt(""), decrypt(""));
    }

    for (int i = 0; i < returned; ++i)
    {
      // Only non-null objrefs are marshalled, each converted to an IUnknown reference.
      if (sinkObjRefs[i] != null)
      {
        sinkObjRefs[i].forInterface(ComConstants.IID_IUNKNOWN, null)
          .marshal(response, ComConstants.IID_IUNKNOWN, false);
      }
    }

    response.writeLongField(returned, decrypt(""), decrypt(""));

    // If it got everything asked for, there may be more
    boolean done = (returned == total);
    // The status is 0 when every requested entry was filled and 1 otherwise. For example, total 5
    // with 3 returned writes 1.
    response.writeLongField(done ? 0 : 1, decrypt(""), decrypt(""));
    response.endTrace();
  }

  private void handleConnectionPointContainerCall(UnmarshalStream ndr,
    MarshalStream response, int opNum)
    throws IOException
  {
    // Only FindConnectionPoint is supported.
    switch (opNum)
    {
      case 4: // IConnectionPointContainer.FindConnectionPoint
      findConnectionPoint(ndr, response);
      break;

      default:
      Log.log(Log.LEVEL_ERROR,
        ErrorMessages.translate(ErrorMessages.ICONNECTION_POINT_CONTAINER_METHOD_NOT_IMPLEMENTED,
        Integer.toString(opNum)));
      // Prints the caller's stack trace for diagnosis
      try
      {
        // Throwing and catching a fresh exception produces a stack trace for the log; the caller
        // sees the ErrorStatusException thrown from the catch block.
        throw new Exception();
      }
      catch (Exception e)
      {
        e.printStackTrace();
        throw new ErrorStatusException(1745L);
      }
    }
  }

/**
 * Looks up the connection point for the interface named in
 * FindConnectionPoint, creating and registering it on first use.
 */
  private void findConnectionPoint(UnmarshalStream ndr, MarshalStream response)
    throws IOException
  {
    ndr.beginTrace(decrypt(""));
    Uuid iid = ndr.readUuid(decrypt(""), decrypt(""));
    ndr.endTrace();

    // Connection points are cached by IID, so repeated requests for one interface reuse a single
    // proxy and IPID.
    ConnectionPointProxy cpProxy = (ConnectionPointProxy)connectionPoints.get(iid);

    if (cpProxy == null)
    {
      // On a cache miss, the IID is turned into a class name and the wrapped object's add- and
      // remove-listener methods are looked up. cls may be null, which is handled below.
      String className = ObjectProxy.nameFor(iid);

      Class cls = loadClass(className);

      Method listenerMethod = findAddListenerMethod(className, paramSignature(cls));
      Method sinkMethod = findRemoveListenerMethod(listenerMethod);

      if (listenerMethod != null && sinkMethod != null)
      {
        // The IPID is registered before the proxy exists so it can be passed to the constructor,
        // and both failure paths remove it again.
        Uuid connectionPointIpid = new Uuid();
        LicenseRegistry.registerIpid(connectionPointIpid, this);

        try
        {
          if (cls != null)
          {
            cpProxy = new ConnectionPointProxy(wrapped, listenerMethod, sinkMethod,
              cls, connectionPointIpid, iid);
          }
          else
          {
            // Without the class, use the name of the method's first parameter type
            Class[] parameterTypes = listenerMethod.getParameterTypes();
            String typeName = parameterTypes[0].getName();

            cpProxy = new ConnectionPointProxy(wrapped, listenerMethod, sinkMethod,
              typeName, connectionPointIpid, iid);
          }

          // The proxy is stored under its IPID for routing in dispatchRequest and under the IID
          // for the cache above.
          sinkProxies.put(connectionPointIpid, cpProxy);
          connectionPoints.put(iid, cpProxy);
        }
        catch (ClassNotFoundException cnfe)
        {
          cpProxy = null;
          LicenseRegistry.removeIpid(connectionPointIpid);
        }
        catch (NoSuchMethodException nsme)
        {
          cpProxy = null;
          LicenseRegistry.removeIpid(connectionPointIpid);
        }
      }
    }

    // A missing listener method and a failed construction both end here, writing a null interface
    // pointer followed by the 0x80040200 status.
    if (cpProxy == null)
    {
      Log.logMessage(ErrorMessages.translate(ErrorMessages.ICONNECTION_POINT_CONTAINER_FIND_CONNECTION_POINT_FAILED, this));

      response.beginTrace(decrypt(""));
      response.writeLongField(0, decrypt(""), decrypt(""));
      response.writeLongField(0x80040200, decrypt(""), decrypt(""));
      response.endTrace();
      return;
    }

    // The connection point proxy's wrapped value is cast to Uuid and used as the IPID for the
    // returned reference.
    Uuid connectionPointIpid = (Uuid)cpProxy.getWrapped();

    response.beginTrace(decrypt(""));
    response.writeLongField(response.nextCallId(), decrypt(""), decrypt(""));

    // The objref's public references are added to this proxy's count, not to the connection
    // point's.
    StdObjRef sinkObjRef = getStdObjRefFor(connectionPointIpid);
    sinkObjRef.marshal(response, ComConstants.IID_ICONNECTION_POINT, false);

    response.writeLongField(0, decrypt(""), decrypt(""));
    response.endTrace();
  }

  StdObjRef getInterfaceRef(Uuid interfaceIpid)
  {
    StdObjRef stdObjRef = null;

    // interfaceIpid holds the requested IID. Interfaces that have a fixed IPID reuse it, IUnknown
    // is served from the IDispatch IPID, and null is returned when nothing matches.
    if (interfaceIpid.equals(ComConstants.IID_IENUM_CONNECTIONS) && wrapped instanceof ConnectionPointEnumerator)
      stdObjRef = getStdObjRefFor(enumConnectionsIpid);
    else
    if (interfaceIpid.equals(ComConstants.IID_ICONNECTION_POINT_CONTAINER))
      stdObjRef = getStdObjRefFor(connectionPointContainerIpid);
    else
    if (interfaceIpid.equals(ComConstants.IID_IDISPATCH))
      stdObjRef = getStdObjRefFor(iDispatchIpid);
    else
    if (interfaceIpid.equals(ComConstants.IID_IUNKNOWN))
      stdObjRef = getStdObjRefFor(iDispatchIpid); 
    else
    if (interfaceIpid.equals(ComConstants.IID_ISUPPORT_ERROR_INFO))
        stdObjRef = getStdObjRefFor(supportErrorInfoIpid);
    else
    if (interfaceIpid.equals(ComConstants.IID_VB_COLLECTION))
    {
      // A collection reference is only issued when the wrapped object yields a Collectionable. The
      // new IPID is mapped to the collection description so invokeMember can dispatch on it.
      Collectionable item = _CollectionProxy.findCollectionable(wrapped);

      if (item != null)
      {
        Uuid ipid = new Uuid();
        LicenseRegistry.registerIpid(ipid, this);
        interfaceDescs.put(ipid, _CollectionProxy.interfaceDesc);
        addIntermediary(interfaceIpid, item);
        stdObjRef = getStdObjRefFor(ipid);
      }
    }
    else
    if (interfaceIpid.equals(ComConstants.IID_IENUM_VARIANT))
    {
      if (wrapped instanceof EnumerationWrapper)
      {
        Uuid ipidOut = new Uuid();
        LicenseRegistry.registerIpid(ipidOut, this);
        interfaceDescs.put(ipidOut, InterfaceDesc.forIid(ComConstants.IID_IENUM_VARIANT));
        stdObjRef = getStdObjRefFor(ipidOut);
      }
    }
    else
    {
      // For any other IID, its description is loaded, and an IPID is issued only if the wrapped
      // object is an instance of the description's target class; a mismatch or missing description
      // is logged and null is returned.
      loadInterface(interfaceIpid);
      InterfaceDesc iDesc = InterfaceDesc.forIid(interfaceIpid);

      if (iDesc != null)
      {
        if (iDesc.targetClass.isInstance(wrapped))
        {
          // Each successful request in these branches registers a fresh IPID, so asking twice for
          // one IID gives two IPIDs, both freed by releaseResources.
          Uuid inIpid = new Uuid();
          LicenseRegistry.registerIpid(inIpid, this);
          interfaceDescs.put(inIpid, iDesc);
          stdObjRef = getStdObjRefFor(inIpid);
        }
        else
          Log.logMessage(ErrorMessages
            .translate(ErrorMessages.TARGET_NOT_INTERFACE_DESC_TARGET_CLASS, wrapped, iDesc.targetClass));
      }
      else
        Log.logMessage(ErrorMessages.translate(ErrorMessages.INTERFACE_IS_NULL, interfaceIpid));
    }

    return stdObjRef;
  }

  /**
   * Maps ipidOut to this proxy and to the description for the interface named by ipidIn, so
   * invokeMember can serve calls on it.
   */
  void registerInterface(Uuid ipidOut, Uuid ipidIn)
  {
    LicenseRegistry.registerIpid(ipidOut, this);
    interfaceDescs.put(ipidOut, InterfaceDesc.forIid(ipidIn));
  }

/**
 * Locates the appropriate MemberDesc and dispatches the call.
 */
  private AutomationException invokeMember(UnmarshalStream ndr,
    MarshalStream response, Uuid ipid, int methodNumber)
    throws IOException
  {
    MemberDesc mDesc = null;

    try
    {
      // An IPID with no description is logged and refused with an ErrorStatusException.
      InterfaceDesc iDesc = (InterfaceDesc)interfaceDescs.get(ipid);

      if (iDesc == null)
      {
        Object[] argv = new Object[3];
        argv[0] = Integer.toString(methodNumber);
        argv[1] = ipid;
        argv[2] = this;
        Log.log(Log.LEVEL_ERROR, ErrorMessages.translate(ErrorMessages.CALL_METHOD_ON_NONEXISTANT_IPID, argv));
        throw new ErrorStatusException(1745L);
      }

      // Method numbers up to 6 belong to IUnknown and IDispatch
      if (iDesc.members == null && methodNumber <= 6
        && (iDesc.typeKind == 7
        || iDesc.baseInterface == null))
      {
        // A description with no member table whose typeKind is 7, or which has no base interface,
        // is treated as dispatch-only, so these calls go to the IDispatch handler.
        handleIDispatchCall(ndr, response, methodNumber);
        return null;
      }

      mDesc = iDesc.getMember(methodNumber);

      // The Marshaller built from the member description reads the inputs now and later writes the
      // outputs together with the return value.
      Marshaller m = new Marshaller(mDesc);

      Object[] argv = m.readArgs(ndr);

      Object value = null;
      AutomationException exception = null;

      // An AutomationException from the target is held so the outputs are still written before its
      // code becomes the status.
      try
      {
        value = invokeDescMethod(iDesc, methodNumber, argv);
      }
      catch (AutomationException ae2)
      {
        exception = ae2;
      }

      m.writeArgs(response, value);

      if (exception == null)
      {
        response.writeLongField(0L, decrypt(""), decrypt(""));
        return null;
      }

      if (exception instanceof AutomationException)
      {
        response.writeLongField(exception.getCode(), decrypt(""), decrypt(""));
        // A copy of the exception is handed back through dispatchRequest.
        return AutomationException.copy(exception);
      }

      response.writeLongField(0x80010105L, decrypt(""), decrypt(""));
      return AutomationException.copy(exception);
    }
    catch (ErrorStatusException ese)
    {
      // ErrorStatusException is rethrown unchanged, so the catch-all below does not replace its
      // status.
      throw ese;
    }
    catch (Throwable t)
    {
      // Any other failure while reading, invoking or writing is logged and turned into an
      // ErrorStatusException with status 0x8001FFFF.
      Log.logMessage(ErrorMessages.translate(ErrorMessages.UNEXPECTED_ERROR_INVOKING, t, mDesc));
      Log.printStackTrace(t);
      t.printStackTrace();
      throw new ErrorStatusException(0x8001FFFFL);
    }
  }

  private void handleIDispatchCall(UnmarshalStream ndr, MarshalStream response,
    int opNum)
    throws IOException
  {
    // Operation numbers 0 to 2 belong to IUnknown, so this switch starts at 3.
    switch (opNum)
    {
      case 3: // GetTypeInfoCount
      getTypeInfoCount(ndr, response);
      break;

      case 4: // GetTypeInfo
      getTypeInfo(ndr, response);
      break;

      case 5: // GetIDsOfNames
      getIdsOfNames(ndr, response);
      break;

      case 6: // Invoke
      invokeIDispatch(ndr, response);
      break;

      default:
      Log.log(Log.LEVEL_ERROR,
        ErrorMessages.translate(ErrorMessages.ATTEMPT_TO_INVOKE_UNSUPPORTED_IDISPATCH_METHOD,
        Integer.toString(opNum), this));
      throw new ErrorStatusException(1745L);
    }
  }

  private void getTypeInfoCount(UnmarshalStream ndr, MarshalStream response)
    throws IOException
  {
    ndr.beginTrace(decrypt(""));
    ndr.endTrace();

    response.beginTrace(decrypt(""));
    // A zero count is written before the status.
    response.writeLongField(0, decrypt(""), decrypt(""));
    // E_NOTIMPL
    response.writeLongField(0x80004001L, decrypt(""), decrypt(""));
    response.endTrace();
  }

  private void getTypeInfo(UnmarshalStream ndr, MarshalStream response)
    throws IOException
  {
    ndr.beginTrace(decrypt(""));
    // Both inputs are read and ignored; the reply is a null type-info pointer followed by the
    // status.
    ndr.readUnsignedInt(decrypt(""), decrypt(""));
    ndr.readUnsignedInt(decrypt(""), decrypt(""));
    ndr.endTrace();

    response.beginTrace(decrypt(""));
    response.writeLongField(0, decrypt(""), decrypt(""));
    // DISP_E_BADINDEX
    response.writeLongField(0x8002000BL, decrypt(""), decrypt(""));
    response.endTrace();
  }

/**
 * Looks up the dispatch ID of a single name. Named parameters are not
 * supported.
 */
  private void getIdsOfNames(UnmarshalStream ndr, MarshalStream response)
    throws IOException
  {
    int dispId = -1;
    // DISP_E_UNKNOWNNAME
    long status = 0x80020006L;

    // The IID input is discarded, and only a name count of exactly 1 takes the lookup path.
    ndr.beginTrace(decrypt(""));
    ndr.readUuid(decrypt(""), decrypt(""));
    if (ndr.readUnsignedInt(decrypt(""), decrypt("")) == 1)
    {
      // These four fields come before the single name string, and their values are not used.
      ndr.readUnsignedInt(decrypt(""), decrypt(""));
      ndr.readUnsignedInt(decrypt(""), decrypt(""));
      ndr.readUnsignedInt(decrypt(""), decrypt(""));
      ndr.readUnsignedInt(decrypt(""), decrypt(""));
      // The name is upper-cased, so getIdOfName always receives it in upper case.
      String name = ndr.readCStringBytes(decrypt("")).toUpperCase();
      // The two inputs after the name are read and ignored.
      ndr.readUnsignedInt(decrypt(""), decrypt(""));
      ndr.readUnsignedInt(decrypt(""), decrypt(""));
      ndr.endTrace();

      // A result of -1 marks an unknown name and keeps the DISP_E_UNKNOWNNAME status.
      dispId = getIdOfName(name);
      if (dispId != -1)
      {
        status = 0;
      }
      else
      {
        Log.log(Log.LEVEL_ERROR, ErrorMessages.translate(ErrorMessages.IDISPATCH_GET_IDS_OF_NAMES_UNKNOWN_MEMBER,
          this, name));
      }
    }
    else
    {
      dispId = 0;
      // DISP_E_NONAMEDARGS
      status = 0x80020007L;
      Log.log(Log.LEVEL_ERROR,
        ErrorMessages.translate(ErrorMessages.IDISPATCH_GET_IDS_OF_NAMES_NAMED_PARAMETERS_NOT_SUPPORTED,
        this));
    }

    response.beginTrace(decrypt(""));
    // The reply is a one-element ID array, written as a count of 1 followed by the ID, and then
    // the status.
    response.writeLongField(1L, decrypt(""), decrypt(""));
    response.writeLongField(dispId, decrypt(""), decrypt(""));
    response.writeLongField(status, decrypt(""), decrypt(""));
    response.endTrace();
  }

  private void invokeIDispatch(UnmarshalStream ndr, MarshalStream response)
    throws IOException
  {
    Object target = wrapped;
    Variant[] byRefArgv = null;

    try
    {
      ndr.beginTrace(decrypt(""));
      // Of these leading inputs, only the dispatch ID and the flags are used; the IID and the
      // field after it are read and dropped.
      int dispId = ndr.readInt(decrypt(""), decrypt(""));
      ndr.readUuid(decrypt(""), decrypt(""));
      ndr.readUnsignedInt(decrypt(""), decrypt(""));
      long vbFlags = ndr.readUnsignedInt(decrypt(""), decrypt(""));
      // totalBlocks is a one-element array so readVariantArgs can pass the named-argument count
      // back alongside the arguments.
      int[] totalBlocks = new int[1];

      Variant[] argv = readVariantArgs(ndr, vbFlags, totalBlocks);

      int realArgCount = argv.length;

      // Unsigned counts above Integer.MAX_VALUE turn negative in the int cast, so both bounds are
      // checked before any array is sized from them.
      if (totalBlocks[0] < 0 || totalBlocks[0] > argv.length)
        throw new ErrorStatusException(0x8001FFFFL);

      int[] indirects = readArgIndices(ndr, totalBlocks[0]);

      int byRefs = (int)ndr.readUnsignedInt(decrypt(""), decrypt(""));

      if (byRefs < 0 || byRefs > argv.length)
        throw new ErrorStatusException(0x8001FFFFL);

      int[] destinations = new int[byRefs];
      // By-reference values replace entries in argv, so the invoked method sees the same Variant
      // objects that are sent back afterwards.
      byRefArgv = readByRefArgs(ndr, argv, destinations);

      reorderArgs(argv, indirects, vbFlags);

      Variant functionValue = performIDispatchInvoke(dispId, vbFlags, argv);

      for (int i = 0; i < byRefs; ++i)
      {
        int index = destinations[i];

        // Destinations count from the last argument. For example, with 4 arguments, destination 1
        // refers to argv[2].
        index = argv.length - index - 1;

        // A by-reference slot left null after the call is cleared in byRefArgv, so
        // writeInvokeResult sends a null pointer for it.
        if (argv[index] == null)
          byRefArgv[i] = null;
      }

      writeInvokeResult(response, null, functionValue, byRefArgv);
    }
    catch (AutomationException ae)
    {
      // byRefArgv holds whatever was read before the exception, or null if the exception came
      // before the by-reference section.
      writeInvokeResult(response, ae, null, byRefArgv);
    }
    catch (Throwable t)
    {
      Log.logMessage(ErrorMessages.translate(ErrorMessages.UNEXPECTED_ERROR_AT_STAGE,
        Integer.toString(-1), t));
      t.printStackTrace();
      throw new ErrorStatusException(0x8001FFFFL);
    }
  }

  private Variant[] readVariantArgs(UnmarshalStream ndr, long vbFlags, int[] totalBlocks)
    throws IOException
  {
    ndr.beginTrace(decrypt(""));
    ndr.readUnsignedInt(decrypt(""), decrypt(""));
    ndr.readUnsignedInt(decrypt(""), decrypt(""));
    // cBlocks is the positional argument count; a value above Integer.MAX_VALUE turns negative in
    // the cast and is rejected.
    int cBlocks = (int)ndr.readUnsignedInt(decrypt(""), decrypt(""));
    if (cBlocks < 0)
      throw new ErrorStatusException(0x8001FFFFL);

    // The named-argument count is passed out through totalBlocks, and invokeIDispatch checks it.
    totalBlocks[0] = (int)ndr.readUnsignedInt(decrypt(""), decrypt(""));
    ndr.readUnsignedInt(decrypt(""), decrypt(""));

    // One 4-byte pointer referent is consumed per argument before the argument bodies.
    for (int i = 0; i < cBlocks; ++i)
      ndr.readFixedString(4, decrypt(""));

    Variant[] variants = new Variant[cBlocks];

    // The arguments arrive last first
    int id = cBlocks - 1;

    // Bodies are stored from the end. With 3 arguments, the first read fills variants[2] and the
    // last fills variants[0], each aligned to 8 bytes first.
    for (int i = 0; i < cBlocks; ++i)
    {
      ndr.alignTo(8);
      variants[id] = new Variant(decrypt("") + id);
      variants[id].readFrom(ndr);

      --id;
    }

    if (ndr.peek(8) >= 4)
      ndr.alignTo(4);
    else
      ndr.alignTo(8);

    ndr.endTrace();

    return variants;
  }

  int[] readArgIndices(UnmarshalStream ndr, int totalBlocks)
    throws IOException
  {
    // With no named arguments the result is null, which reorderArgs treats as keeping the order
    // unchanged.
    if (totalBlocks == 0)
      return null;

    int[] indirects = new int[totalBlocks];

    // The leading count field is read and ignored; totalBlocks, taken from the earlier header,
    // decides how many indices follow.
    ndr.readUnsignedInt(decrypt(""), decrypt(""));

    for (int i = 0; i < totalBlocks; ++i)
      indirects[i] = (int)ndr.readUnsignedInt(decrypt(""), decrypt(""));

    return indirects;
  }

  void reorderArgs(Variant[] argv, int[] indirects, long vbFlags)
  {
    if (indirects == null)
      return;

    // The old order is copied aside and argv is cleared, so only the positions listed in indirects
    // are filled again.
    Variant[] oldArgv = new Variant[argv.length];

    for (int i = 0; i < argv.length; ++i)
    {
      oldArgv[i] = argv[i];
      argv[i] = null;
    }

    // A single named argument is always moved to position 0
    if ((vbFlags & 4L) != 0
      && indirects.length == 1)
      indirects[0] = 0;

    // Listed positions are filled from the end of the old array. For example, with argv [a, b] and
    // indirects [1, 0], argv[1] gets b and argv[0] gets a. An index outside argv throws, which
    // invokeIDispatch turns into an ErrorStatusException.
    for (int i = 0; i < indirects.length; ++i)
    {
      argv[indirects[i]] = oldArgv[oldArgv.length - i - 1];
    }
  }

  private Variant[] readByRefArgs(UnmarshalStream ndr, Variant[] argv, int[] destinations)
    throws IOException
  {
    // The count field before the destination indices is read and ignored; the length comes from
    // destinations, sized by the caller.
    ndr.readUnsignedInt(decrypt(""), decrypt(""));

    int length = destinations.length;

    for (int i = 0; i < length; ++i)
      destinations[i] = (int)ndr.readUnsignedInt(decrypt(""), decrypt("") + i + "");

    ndr.readUnsignedInt(decrypt(""), decrypt(""));

    // For a non-empty list, pointer referents are consumed: the first entry takes one or two
    // 4-byte reads depending on what the first read holds, and each later entry takes one.
    if (length > 0)
    {
      if (!ndr.readFixedString(4, decrypt("")).equals(decrypt("")))
        ndr.readFixedString(4, decrypt(""));

      for (int i = 1; i < length; ++i)
        ndr.readFixedString(4, decrypt(""));
    }

    Variant[] byRefArgv = new Variant[length];

    for (int i = 0; i < length; ++i)
    {
      ndr.alignTo(8);

      // This is the same mirroring that invokeIDispatch applies after the call. A destination at
      // or beyond argv.length gives a negative index and throws.
      int iArg = argv.length - destinations[i] - 1;

      byRefArgv[i] = new Variant(decrypt("") + iArg);
      // argv and byRefArgv share each Variant, so values the call changes in place are the ones
      // written back.
      argv[iArg] = byRefArgv[i];

      byRefArgv[i].readFrom(ndr);
    }

    return byRefArgv;
  }

/**
 * Writes the result of IDispatch.Invoke, with the exception information and
 * the by-reference arguments.
 */
  void writeInvokeResult(MarshalStream ndr, AutomationException ae,
    Variant functionValue, Variant[] byRefArgv)
    throws IOException
  {
    ndr.beginTrace(decrypt(""));
    ndr.writeStringBytes(decrypt(""), decrypt(""));
    ndr.writeLongField(1L, decrypt(""), decrypt(""));
    // A missing return value is written as a null Variant, so the layout is the same with or
    // without a result.
    if (functionValue == null)
    {
      Variant.writeNull(ndr);
    }
    else
      functionValue.writeTo(ndr);

    ndr.writeLongField(0L, decrypt(""), decrypt(""));
    ndr.writeStringBytes(decrypt(""), decrypt(""));

    // Without an exception, every field of the exception block is zero or null, and the final
    // status is 0.
    long code = 0;
    String source = null;
    String helpFile = null;
    String description = null;

    if (ae != null)
    {
      code = ae.getCode();
      description = ae.getDescription();
      source = ae.getSource();
      helpFile = decrypt("");
    }

    // The exception block holds two 16-bit zeros, two 32-bit zeros, the code, and then the source,
    // description and help file strings.
    ndr.beginTrace(decrypt(""));
    ndr.writeShortField(0, decrypt(""), decrypt(""));
    ndr.writeShortField(0, decrypt(""), decrypt(""));
    ndr.writeLongField(0L, decrypt(""), decrypt(""));
    ndr.writeLongField(0L, decrypt(""), decrypt(""));
    ndr.writeLongField(code, decrypt(""), decrypt(""));
    ndr.writeStringField(source, decrypt(""));
    ndr.writeStringField(description, decrypt(""));
    ndr.writeStringField(helpFile, decrypt(""));
    ndr.endTrace();

    ndr.writeLongField(0L, decrypt(""), decrypt(""));

    // The by-reference output is a count, a pointer per slot, and then the bodies. A slot is sent
    // as a null pointer when it is null, or when it is a VT_DISPATCH or VT_UNKNOWN with no
    // interface behind it.
    if (byRefArgv != null && byRefArgv.length > 0)
    {
      ndr.writeLongField(byRefArgv.length, decrypt(""), decrypt(""));

      for (int i = 0, l = byRefArgv.length; i < l; ++i)
      {
        if (byRefArgv[i] != null
          && (byRefArgv[i].getVT() != Variant.VT_DISPATCH || byRefArgv[i].getVARIANT() != null)
          && (byRefArgv[i].getVT() != Variant.VT_UNKNOWN || byRefArgv[i].getVARIANT() != null))
          ndr.writeStringBytes(decrypt(""), decrypt(""));
        else
          ndr.writeLongField(0L, decrypt(""), decrypt(""));
      }

      // Both loops apply the same test, so the bodies written after the header line up with the
      // non-null pointers.
      ndr.writeHeader(8);

      for (int i = 0, l = byRefArgv.length; i < l; ++i)
      {
        if (byRefArgv[i] != null
          && (byRefArgv[i].getVT() != Variant.VT_DISPATCH || byRefArgv[i].getVARIANT() != null)
          && (byRefArgv[i].getVT() != Variant.VT_UNKNOWN || byRefArgv[i].getVARIANT() != null))
          byRefArgv[i].writeTo(ndr);
      }
    }
    else
    {
      ndr.writeLongField(0L, decrypt(""), decrypt(""));
    }

    // The exception code is repeated as the call's return status.
    ndr.writeLongField(code, decrypt(""), decrypt(""));

    ndr.endTrace();
  }

  /**
   * Drops a single reference through releaseRefs, which releases everything if the count reaches
   * zero.
   */
  void releaseRefCount()
  {
    releaseRefs(1);
  }

/**
 * Marshals an object ID into a byte[].
 */
  private byte[] marshalToBytes(long objId)
    throws IOException
  {
    // Writes the ID as one aligned 8-byte hyper into a fresh stream and returns the stream's
    // bytes.
    MarshalStream ndr = new MarshalStream(true, null);

    ndr.writeAlignedHyper(objId, null, null);

    return ndr.getBytes();
  }

  protected void finalize()
  {
    // Only clears wrapped; the registry entries are removed by releaseResources, not here.
    wrapped = null;
  }

/**
 * XOR-decodes a string constant.
 */
  private static String decrypt(String s)
  {
    // Each character is XORed with one of five keys, chosen by its index modulo 5. XOR is its own
    // inverse, so applying the method twice returns the input.
    char[] cs = s.toCharArray();

    for (int i = 0, l = cs.length; i < l; ++i)
    {
      int key;
      switch (i % 5)
      {
        case 0:
        key = 80;
        break;

        case 1:
        key = 44;
        break;

        case 2:
        key = 45;
        break;

        case 3:
        key = 50;
        break;

        default:
        key = 83;
        break;
      }
      cs[i] = (char)(cs[i] ^ key);
    }
    return new String(cs);
  }
}
