/*
 * Wraps a remote connection-point object reference. advise sends an Advise call and binds the sink
 * name to the object proxy that the call returns. unadvise sends UnAdvise and then clears that
 * proxy's listener. enumConnections returns an enumerator reference. Each constructor call first
 * runs init4, which registers a class with PDUManagerImpl.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * Wraps a connection point reference to advise and unadvise listeners.
 */
class ConnectionPointAdapter {
    /**
     * True while registration is still pending. init4 sets it to false only after
     * registerLicensedClass returns.
     */
    private static boolean initialized = true;

    private StdObjRef connectionPoint;

    /**
     * Holds the class once it has been loaded, so later init4 calls skip the lookup by name.
     */
    static Class pduManagerClass;

    void release(AuthInfo ai) {
        this.connectionPoint.release(ai);
    }

    // runs once; failures are ignored and retried on the next call
    protected static synchronized void init4() {
        if (initialized) {
            try {
                PDUManagerImpl.registerLicensedClass(pduManagerClass == null ? (pduManagerClass = loadClassByName(decodeRefString(""))) : pduManagerClass);
                initialized = false;
            } catch (Exception e) {
            }
        }
    }

    ConnectionPointAdapter(StdObjRef ref)
            throws IOException {
        ConnectionPointAdapter.init4();
        this.connectionPoint = ref;
    }

    /**
     * The cookie from the Advise reply is returned even when no proxy is found for the returned
     * reference. In that case only a log message records that the sink was never attached.
     */
    Long advise(Object source, Object sinkName, AuthInfo ai)
            throws IOException {
        Advise adv = new Advise(source);
        this.connectionPoint.invoke(adv, ComConstants.IID_ICONNECTION_POINT, ai);

        ObjectProxy proxy = null;
        // In native mode the proxy comes from the returned NativeObjRef itself; otherwise it is
        // looked up in LicenseRegistry by the reference's key.
        if (Dispatch.isNativeMode()) {
            proxy = ((NativeObjRef) adv.getObjRef()).getObjectProxy();
        } else {
            proxy = LicenseRegistry.getProxy(adv.getObjRef().getKey());
        }
        if (proxy == null) {
            Log.logMessage(ErrorMessages.translate(ErrorMessages.CANNOT_FIND_OBJECT_PROXY, adv.getObjRef()));
        } else {
            proxy.setListener(sinkName);
        }

        return new Long(adv.getCookie());
    }

    void unadvise(Long id, Object source, AuthInfo ai)
            throws IOException {
        ObjectProxy proxyForUpdate = null;
        if (Dispatch.isNativeMode()) {
            proxyForUpdate = NativeObjectProxy.proxyFor(source);
        } else {
            proxyForUpdate = LicenseRegistry.getProxy(source);
        }
        // For an unknown source no UnAdvise call is sent, so the remote connection identified by
        // id stays in place.
        if (proxyForUpdate == null) {
            Log.logMessage(ErrorMessages.translate(ErrorMessages.ATTEMPT_TO_UNSUBSCRIBE_FROM_UNKNOWN_LISTENER, source));
            return;
        }
        // The listener is cleared only after invoke returns; if the call throws IOException, the
        // proxy keeps its listener.
        UnAdvise unadv = new UnAdvise(id);
        this.connectionPoint.invoke(unadv, ComConstants.IID_ICONNECTION_POINT, ai);

        // now unregister the event sink

        proxyForUpdate.setListener(null);
    }

    EnumConnectionsRef enumConnections(AuthInfo ai)
            throws IOException {
        EnumConnectionsCall req = new EnumConnectionsCall();
        this.connectionPoint.invoke(req, ComConstants.IID_ICONNECTION_POINT, ai);
        // The enumerator is built with the same AuthInfo that was used for this call.
        return new EnumConnectionsRef(req.getRef(), ai);
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError with the same message,
     * so callers need no throws clause.
     */
    static Class loadClassByName(String name) {
        Class returnValue = null;
        try {
            returnValue = Class.forName(name);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
        return returnValue;
    }

    /**
     * XORs each character with a five-character key, indexed by position modulo 5; applying it
     * twice gives back the input.
     */
    private static String decodeRefString(String str) {
        char[] ca = str.toCharArray();
        for (int i = 0, len = ca.length; i < len; i++)
            ca[i] ^= ("*J8In".charAt(i % 5));
        return new String(ca);
    }
}
