/*
 * Keeps two static tables of ComObjectProxy entries, one keyed by OID and one by IPID, plus
 * exportedObjects, which maps exported Java objects to their proxies and also serves as the lock
 * for reference-count changes. handleCall pairs the request stream with a new aligned response
 * stream and starts a ServerCall. Query-interface, add-ref and release requests are read from an
 * UnmarshalStream, their IPIDs are resolved through findByIpid, and the answers go to a
 * MarshalStream with one result code per entry. getObjRef2 turns an outgoing object into a
 * StdObjRef by reusing an existing reference, building a native thunk, or finding or creating a
 * proxy through createEntry. touchEntries and releaseExpiredProxies walk the exported proxies to
 * refresh or expire them.
 */
package com.lantelio.jintegra;

import com.dorrotor.license.LicenseException;
import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.Executor;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Tracks objects exported to COM.
 * <p>
 * The LicenseRegistry keeps the {@link ComObjectProxy} objects of the exported objects,
 * indexed by OID and by IPID, hands incoming calls to {@link ServerCall}, and answers the
 * remote query-interface, add-ref and release requests on the exported objects.
 * 
 * @see ServerCall
 * @see ServerConnection
 * @see ComObjectProxy
 * @see StdObjRef
 */
class LicenseRegistry {
    /**
     * OID table whose keys are Long objects; registerOid and removeOid box the primitive, and
     * findByOid must be given a Long for a lookup to match.
     */
    private static Hashtable entriesById = new Hashtable ();
    /**
     * IPID table keyed by Uuid, so lookups depend on Uuid's equals and hashCode.
     */
    private static Hashtable entriesByIpid = new Hashtable ();

    /**
     * Diagnostic text built from the current sizes of the OID and IPID tables; each size call is
     * synchronized on its own, so the two counts may come from different moments.
     */
    static String summary () {
        return decryptString("") + entriesById.size () + decryptString("") + entriesByIpid.size ();
    }

    /**
     * Throws LicenseException when the fully qualified name of the given class lacks the required
     * prefix; the licensed flag is set only when the check passes, and both happen under the class
     * lock.
     */
    protected static synchronized void checkLicense (final Class returnType) {
        if (!returnType.getName ().startsWith (decryptString(""))) {
            throw new LicenseException (decryptString(""));
        }
        
    	licensed = true;
    }
    
    static void setTrace (final PrintStream stream) {
    }

    /**
     * Created once at class load and handed out by getLocalUuid.
     */
    private static Uuid localUuid = new Uuid ();
    /**
     * Class-load time in milliseconds, reported by getStartTime.
     */
    private static long startTime = System.currentTimeMillis ();
    private int sequence;
    private static volatile int generation;
    /**
     * Obtained once at class initialisation; createEntry asks it for the calling thread's context.
     */
    private static Executor executor = Dispatch.getExecutor ();
    private static boolean licensed = false;
    /**
     * Installed at most once by setExportChecker; while it is null, createEntry exports any
     * object.
     */
    private static ObjectExportChecker exportChecker = null;

    /**
     * A second call throws SecurityException even if it passes the same checker, so the first
     * checker installed stays in place; synchronization stops two concurrent calls from both
     * seeing null.
     */
    static synchronized void setExportChecker (ObjectExportChecker ec) throws SecurityException {
        if (exportChecker != null)
            throw new SecurityException (ErrorMessages.OBJECT_EXPORT_CHECKER_ALREADY_INSTALLED);
        exportChecker = ec;
    }
    
    static void reset () {
    }

    /**
     * Returns null for a null reference, otherwise whatever the reference resolves to.
     */
    static Object resolveObject (StdObjRef objref) {
        return objref == null ? null : objref.resolve ();
    }

    static long getStartTime () { return startTime; }

    /**
     * Hashtable.put replaces any proxy already registered under an equal IPID.
     */
    static void registerIpid(Uuid ipid, ComObjectProxy proxy) {
        entriesByIpid.put (ipid, proxy);
    }
    
    /**
     * Boxes the OID into a Long, the key type findByOid and removeOid use.
     */
    static void registerOid(long oid, ComObjectProxy proxy) {
        entriesById.put (new Long(oid), proxy);
    }
    
    static void removeIpid (Uuid ipid) {
        entriesByIpid.remove (ipid);
    }

    static void removeOid (long oid) {
        entriesById.remove (new Long(oid));
    }
    
    static Uuid getLocalUuid () { return localUuid; }

    /**
     * Finds a ComObjectProxy based on the IPID.
     * 
     * @param ipid the IPID to search for.
     * @return the ComObjectProxy if found, null otherwise.
     */
    static ComObjectProxy findByIpid (Uuid ipid) {
        return (ComObjectProxy)entriesByIpid.get (ipid);
    }

    /**
     * Finds a ComObjectProxy based on the OID.
     * 
     * @param oid the OID to search for.
     * @return the ComObjectProxy if found, null otherwise.
     */
    static ComObjectProxy findByOid (final Long oid) {
        return (ComObjectProxy)entriesById.get (oid);
    }
    
    private static StringBindings host;

    static StringBindings getHost () { return host; }

    /**
     * The field is static, so every instance shares the value passed to the most recently built
     * instance, and getHost reports that value.
     */
    LicenseRegistry (final StringBindings host) {
        this.host = host;
    }

    /**
     * Handles an incoming call from a remote caller.
     * 
     * <p>This constructs a ServerCall object with a response stream and starts it.
     */
    void handleCall (
        final ServerConnection connection, 
        final UnmarshalStream stream, 
        final int callId, 
        final long oid, 
        final int opnum, 
        final Uuid ipid, 
        final Uuid iid, 
        final int callFlags, 
        final CallerCredentials credentials,
        final PrintStream traceStream) {
        // create the marshal stream for the response
        MarshalStream handlerStream = new MarshalStream (true, traceStream);
        // Alignment is enabled on the response stream before the ServerCall is created and can
        // write into it.
        handlerStream.setAlignmentEnabled(true); 
        // kick it off
        ServerCall.start (new ServerCall (this, connection, stream, handlerStream, callId, oid, opnum, ipid, iid, callFlags, credentials));
    }

    /**
     * Handles an incoming query interface request from a remote caller.
     * 
     * <p>This uses the IPID to look up the ComObjectProxy and marshals a
     * StdObjRef for each requested interface.
     */
    void handleQueryInterface (final UnmarshalStream iclm, final MarshalStream oclm) throws IOException {
        // unpack request
        iclm.beginTrace(decryptString(""));
        // Request layout: the IPID, an unsigned int that is read and not used, the IID count,
        // another unused unsigned int, then the IIDs themselves.
        Uuid ipid = iclm.readUuid (decryptString(""), decryptString(""));
        iclm.readUnsignedInt (decryptString(""), decryptString(""));
        int nIids = iclm.readInt (decryptString(""), decryptString(""));
        iclm.readUnsignedInt (decryptString(""), decryptString(""));
        // A negative count is rejected with IOException before any IID is read.
        if (nIids < 0) {
            throw new IOException ("Invalid interface count: " + nIids);
        }
        Vector iidList = new Vector ();
        for (int i = 0; i < nIids; i++) {
            iidList.addElement (iclm.readUuid (decryptString(""), decryptString("") + i + ""));
        }
        // Copies the Vector into an array whose length equals nIids, so the response loop can
        // index the IIDs by position.
        Uuid[] iids = new Uuid [iidList.size ()];
        iidList.copyInto (iids);
        iclm.endTrace();

        // start response message
        oclm.beginTrace(decryptString(""));
        oclm.beginTrace(decryptString(""));

        ComObjectProxy proxy = findByIpid (ipid);
        // For an unknown IPID, the reply holds a zero field and the 2147549460 code, with no
        // interface entries; both traces opened above are closed before returning, so begin and
        // end calls stay paired.
        if (proxy == null) {
            Log.log (
                1, 
                ErrorMessages.translate (ErrorMessages.IREM_UNKNOWN_RECEIVED_ON_UNKNOWN_IPID, decryptString(""), ipid));
            // send error
            oclm.writeLongField(0L, decryptString(""), decryptString(""));
            oclm.writeLongField(2147549460L, decryptString(""), decryptString(""));
            oclm.endTrace();
            oclm.endTrace();
            return;
        }

        // A successful reply starts with a fresh call id from the output stream and the interface
        // count, then has one entry per requested IID in request order.
        oclm.writeLongField(oclm.nextCallId(), decryptString(""), decryptString(""));
        oclm.writeLongField((long) nIids, decryptString(""), decryptString(""));

        boolean allSucceeded = true;
        boolean allFailed = true;
        // Example: with three IIDs where only the second is found, both allSucceeded and allFailed
        // end false, so the final code is 1. With zero IIDs both flags stay true, and the
        // allSucceeded test runs first, so the code is 0.
        for (int i = 0; i < nIids; i++) {
            StdObjRef ref = proxy.getInterfaceRef (iids [i]);
            if (ref == null) {
                Object args [] = {ipid, proxy, iids [i]};
                Log.log (
                    1, 
                    ErrorMessages.translate (ErrorMessages.IREM_UNKNOWN_IID_NOT_SUPPORTED, args));
                // E_NOINTERFACE followed by an empty interface entry
                oclm.writeLongField(2147500034L, decryptString(""), decryptString(""));
                // A missing interface still gets its own slot of header, zeroed fields and a null
                // UUID, so the entries that follow stay aligned with their IIDs.
                oclm.writeHeader (8);
                oclm.writeLongField(0L, decryptString(""), decryptString(""));
                oclm.writeLongField(0L, decryptString(""), decryptString(""));
                oclm.writeHyperField(0L, decryptString(""), decryptString(""));
                oclm.writeHyperField(0L, decryptString(""), decryptString(""));
                oclm.writeUuid (ComConstants.NULL_UUID, decryptString(""));
                allSucceeded = false;
            } else {
                // A found interface is written as a zero status and a new call id, followed by the
                // marshalled StdObjRef.
                oclm.writeLongField(0L, decryptString(""), decryptString(""));
                oclm.writeLongField(oclm.nextCallId(), decryptString(""), decryptString(""));
                ref.marshal (oclm);
                allFailed = false;
            }
        }
        // S_OK if every interface was found, E_NOINTERFACE if none was, S_FALSE otherwise
        long hresult = 1L;
        if (allSucceeded) {
            hresult = 0L;
        } else if (allFailed) {
            hresult = 2147500034L;
        }
        oclm.writeLongField(hresult, decryptString(""), decryptString(""));
        oclm.endTrace();
        oclm.endTrace();
    }

    void handleRemAddRef (final UnmarshalStream iclm, final MarshalStream oclm) throws IOException {
        // unpack request
        iclm.beginTrace(decryptString(""));
        // Each entry that follows holds an IPID, a public reference count and an unsigned int that
        // is read and ignored.
        int nIpids = iclm.readInt (decryptString(""), decryptString(""));
        iclm.readUnsignedInt (decryptString(""), decryptString(""));
        if (nIpids < 0) {
            throw new IOException ("Invalid IPID count: " + nIpids);
        }
        // Holds one result per request entry in request order, so the i-th code in the reply
        // matches the i-th IPID.
        Vector results = new Vector ();
        for (int i = 0; i < nIpids; i++) {
            iclm.beginTrace(decryptString("") + i + "");
            Uuid tempIpid = iclm.readUuid (decryptString(""), decryptString(""));
            long cPublicRefs = iclm.readUnsignedInt (decryptString(""), decryptString(""));
            iclm.readUnsignedInt (decryptString(""), decryptString(""));
            long hresult;
            // An unknown IPID does not abort the request; it is logged and gets code 1 while the
            // remaining entries are still processed.
            ComObjectProxy proxy = findByIpid (tempIpid);
            if (proxy != null) {
                hresult = 0;
                proxy.addRefs ((int)cPublicRefs);
                if (Dispatch.OPTIMIZE) {
                    Log.log (
                        1, 
                        ErrorMessages.translate (
                            ErrorMessages.IREM_UNKNOWN_REQUEST_RECEIVED_ON_UNKNOWN_IPID, decryptString(""), tempIpid));
                    hresult = 1;
                }
            } else {
                Log.log (
                    1, 
                    ErrorMessages.translate (
                        ErrorMessages.IREM_UNKNOWN_REQUEST_RECEIVED_ON_UNKNOWN_IPID, decryptString(""), tempIpid));
                hresult = 1;
            }
            results.addElement (new Long (hresult));
            iclm.endTrace();
        }
        iclm.endTrace();
        // Unboxes the collected codes so the reply loop can write them by index.
        long [] hresults = toLongArray (results);

        // start response message
        oclm.beginTrace(decryptString(""));
        // The reply is the code count, one code per IPID, then a trailing zero field.
        oclm.writeLongField((long) hresults.length, decryptString(""), decryptString(""));
        for (int i = 0; i < hresults.length; i++) {
            // HRESULT of each interface reference
            oclm.writeLongField(hresults [i], decryptString(""), decryptString("") + i + "");
        }
        oclm.writeLongField(0L, decryptString(""), decryptString(""));
        oclm.endTrace();
    }

    void handleRemRelease (final UnmarshalStream iclm, final MarshalStream oclm) throws IOException {
        
        // unpack request
        iclm.beginTrace(decryptString(""));
        int nIpids = iclm.readInt (decryptString(""), decryptString(""));
        iclm.readUnsignedInt (decryptString(""), decryptString(""));
        if (nIpids < 0) {
            throw new IOException ("Invalid IPID count: " + nIpids);
        }
        Vector results = new Vector ();
        for (int i = 0; i < nIpids; i++) {
            iclm.beginTrace(decryptString("") + i + "");
            Uuid tempIpid = iclm.readUuid (decryptString(""), decryptString(""));
            long cPublicRefs = iclm.readUnsignedInt (decryptString(""), decryptString(""));
            iclm.readUnsignedInt (decryptString(""), decryptString(""));
            long hresult;
            ComObjectProxy proxy = findByIpid (tempIpid);
            if (proxy != null) {
                hresult = 0;
                // Counts are lowered under the exportedObjects lock, the same lock getObjRef2
                // holds while it looks up or creates a proxy and adds a reference.
                synchronized (exportedObjects) {
                    proxy.releaseRefs ((long) (int) cPublicRefs);
                }
            } else {
                Log.log (
                    1, 
                    ErrorMessages.translate (
                        ErrorMessages.IREM_UNKNOWN_REQUEST_RECEIVED_ON_UNKNOWN_IPID, decryptString(""), tempIpid));
                hresult = 1;
            }
            results.addElement (new Long (hresult));
            iclm.endTrace();
        }
        iclm.endTrace();
        long hresults [] = toLongArray (results);

        // start response message
        oclm.beginTrace(decryptString(""));
        // Unlike handleRemAddRef, no count precedes the codes; the reply is one code per IPID
        // followed by a zero field.
        for (int i = 0; i < hresults.length; i++) {
            // HRESULT of each interface reference
            oclm.writeLongField(hresults [i], decryptString(""), decryptString("") + i + "");
        }
        oclm.writeLongField(0L, decryptString(""), decryptString(""));
        oclm.endTrace();
    }

    /**
     * This hashtable maps the objects exported as COM objects to their proxies.
     * <p>
     * It is also the lock held while reference counts are changed.
     */
    static JHashtable exportedObjects = new JHashtable ();

    /**
     * Unexport(unregister) an object.
     *
     * @param object - object to be unexported
     */
    static void unexport (Object object) {
        // Drops only the object-to-proxy mapping; the OID and IPID tables are cleared separately
        // through removeOid and removeIpid.
        exportedObjects.remove (object);
    }

    // Retrieves the ObjectProxy to be used when returning to COM a given object.
    static ObjectProxy getProxy (Object object) {
        // In native mode the proxy comes from NativeObjectProxy, and exportedObjects is not
        // consulted.
        if (Dispatch.isNativeMode ()) {
            return NativeObjectProxy.proxyFor (object);
        }
        return (ObjectProxy) (exportedObjects.get (object));
    }

    /*
     * Registers the proxy of an exported object.
     */
    static void export (Object object, ComObjectProxy proxy) {
        // Replaces any proxy already recorded for the same object.
        exportedObjects.put (object, proxy);
    }

    /**
     * Tries each source in turn: an object that already carries a StdObjRef (RemoteObjRef,
     * Dispatch or StdObjRef itself) is narrowed to the requested interface; failing that, native
     * mode builds a thunk-based reference; otherwise a local proxy is found or created.
     */
    static StdObjRef getObjRef2 (Object object, Uuid iid, AuthInfo authInfo) throws IOException {
        StdObjRef ref = null;
        if (object instanceof RemoteObjRef) {
            ref = ((RemoteObjRef)object).getJintegraDispatch ().getObjRef ();
        } else {
            if (object instanceof Dispatch) {
                ref = ((Dispatch)object).getObjRef ();
            } else {
                if (object instanceof StdObjRef) {
                    ref = (StdObjRef) object;
                }
            }
        }
        if (ref != null) {
            return ref.forInterface (iid, authInfo);
        }
        
        if (Dispatch.isNativeMode ()) {
            // In native mode a null IID defaults to IDispatch, and a zero thunk makes the method
            // return null instead of a reference.
            if (iid == null) iid = ComConstants.IID_IDISPATCH;
            long thunk = NativeObjectProxy.thunkFor (object, iid.toString ());
            return thunk == 0 ? null : new NativeObjRef (iid.toString (), 0, thunk);
        }

        // Starts as null so the finally block releases a reference only when a proxy was actually
        // obtained.
        ComObjectProxy proxy = null;
        try {
            
            /*
             * Hold a reference on the proxy while the object reference is created.
             */
            synchronized (exportedObjects) {
                // Lookup and creation share one lock, so two threads exporting the same object
                // cannot each create a proxy.
                proxy = (ComObjectProxy) (exportedObjects.get (object));
                if (proxy == null) {
                    proxy = createEntry (object);
                    if (Dispatch.OPTIMIZE) {
                        proxy.addRefs (1);
                    }
                } else {
                    // Example: an existing proxy at count 2 rises to 3 here and falls back to 2 in
                    // the finally block, so it cannot reach zero while the reference is being
                    // built.
                    proxy.addRefs (1);
                }
            }
            // A null IID yields the proxy's standard reference; any other IID yields that
            // interface's reference, which may be null.
            if (iid == null) {
                StdObjRef result = proxy.getStdObjRef ();
                return result;
            } else {
                StdObjRef result = proxy.getInterfaceRef (iid);
                return result;
            }
        } finally {
            if (proxy != null) {
                proxy.releaseRefs (1L);
            }
        }
        
    }
    
    /**
     * getObjRef2 calls this while holding the exportedObjects lock, so the export check, the proxy
     * creation and the put into that table run as one step.
     */
    private static ComObjectProxy createEntry (Object object) throws ErrorStatusException {
        Object previousEntry = null;
        // When the checker refuses the object, export stops with an ErrorStatusException carrying
        // 2147549467 before any proxy is created.
        if (exportChecker != null) {
            if (!exportChecker.exportAllowed (object)) {
                throw new ErrorStatusException (2147549467L);
            }
        }
        int initialRefs = 1;
        Executor executor = LicenseRegistry.executor;
        Object threadContext = executor.getCurrentThreadContext ();
        // When the executor reports no context for the calling thread, the proxy is built with the
        // default context instead.
        if (threadContext == null) {
            // no context for this thread
            threadContext = DefaultThreadContext.get ();
        }
        ComObjectProxy proxy = new ComObjectProxy (object, threadContext);
        exportedObjects.put (object, proxy);
        return proxy;
    }
    
    static void touchEntries () {
        
        long now = System.currentTimeMillis ();
        
        // Every exported proxy is touched except those whose target is a Jvm.
        Enumeration e = exportedObjects.elements ();
        while (e.hasMoreElements ()) {
            ComObjectProxy proxy = (ComObjectProxy) e.nextElement ();
            Object target = proxy.getTarget ();
            if (!(target instanceof Jvm)) { // Jvm objects are not touched
                proxy.touch ();
            }
        }
    }

    /**
     * A proxy expires once its countZeroTime holds a past time; the values -1 and 0 mean no expiry
     * is pending.
     */
    static void releaseExpiredProxies () {
        long now = System.currentTimeMillis ();
        Enumeration e = exportedObjects.elements ();
        while (e.hasMoreElements ()) {
            ObjectProxy proxy = (ObjectProxy) e.nextElement ();
            synchronized (proxy) {
                // Example: a countZeroTime of 1000 with now at 1500 expires the proxy; setting the
                // field to -1 first, inside the proxy's lock, keeps a later pass from expiring it
                // again.
                if (proxy.countZeroTime != -1 && proxy.countZeroTime != 0 && proxy.countZeroTime < now) {
                    proxy.countZeroTime = -1;
                    proxy.expire ();
                }
            }
        }
    }

    /**
     * Unboxes each element in order; any element that is not a Long raises ClassCastException.
     */
    private static long [] toLongArray (Vector values) {
        long [] result = new long [values.size ()];
        for (int i = 0; i < result.length; i++) {
            result [i] = ((Long) values.elementAt (i)).longValue ();
        }
        return result;
    }

    /**
     * XORs each character with one of five fixed keys, chosen by its position modulo 5, so
     * applying the routine twice restores the input; the result has the same length as the input.
     */
    private static String decryptString (String s) {
        char[] chars = s.toCharArray ();
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            char c = chars [i];
            int key;
            switch (i % 5) {
                case 0:
                    key = 18;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 95;
                    break;
                case 3:
                    key = 78;
                    break;
                default:
                    key = 126;
                    break;
            }
            chars [i] = (char) (c ^ key);
        }
        return new String (chars);
    }

}
