/*
 * Per-host client of the remote OXID resolver and activator. forHost caches one Endpoint per host
 * string, and each Endpoint caches one RemObjectExporter per OXID. activate sends
 * RemoteActivation, adopts the server's COM version and binds the returned reference to the
 * exporter of its OXID. resolveBindings fills in an exporter's bindings and IRemUnknown IPID
 * later. releaseAll walks every exporter of every host.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A remote machine's OXID resolver and activator (IObjectExporter and
 * IRemoteActivation, on the endpoint mapper's port): resolves the OXIDs of the
 * references that came from that machine into the exporters the calls go
 * through, and activates objects there.
 */
final class Endpoint {

	/** Port of the resolver and the activator (MS-DCOM 1.9). */
	static final int RESOLVER_PORT = 135;

	/** Endpoints by host. */
	private static Hashtable endpoints = new Hashtable();

	private String host;
	/**
	 * String bindings to the resolver itself: the host as network address and port 135. Both RPC
	 * calls go over pooled connections to it.
	 */
	private StringBindings resolver;

	/** Exporters by OXID. */
	private Hashtable exporters = new Hashtable();

	/** COM version the calls are made with: the client's until the server gives its own. */
	private int versionMajor = 5;
	private int versionMinor = 7;

	private Endpoint(String host) {
		this.host = host;
		resolver = new StringBindings();
		resolver.setEndpointId(RESOLVER_PORT);
		resolver.addStringBinding(StringBindings.TAG_NETWORK_ADDRESS, host);
	}

	/** The endpoint of the machine a reference's string bindings name. */
	static Endpoint get(StringBindings bindings) {
		return forHost(bindings.getHostName());
	}

	static synchronized Endpoint forHost(String host) {
		// Keys are host strings compared with equals, so two different names for the same machine
		// get separate endpoints.
		Endpoint e = (Endpoint) endpoints.get(host);
		if (e == null) {
			e = new Endpoint(host);
			endpoints.put(host, e);
		}
		return e;
	}

	/** The exporter of an OXID of this machine. */
	synchronized RemObjectExporter getExporter(long oxid) {
		Long key = new Long(oxid);
		RemObjectExporter exporter = (RemObjectExporter) exporters.get(key);
		// Created on first use and kept until removeExporter; all callers asking for the same OXID
		// share one exporter.
		if (exporter == null) {
			exporter = new RemObjectExporter(oxid, this);
			exporters.put(key, exporter);
		}
		return exporter;
	}

	synchronized void removeExporter(long oxid) {
		exporters.remove(new Long(oxid));
	}

	int getVersionMajor() {
		return versionMajor;
	}

	int getVersionMinor() {
		return versionMinor;
	}

	Object getAddress() {
		return host;
	}

	/** Asks the resolver for the bindings and the IRemUnknown IPID of the exporter's OXID (ResolveOxid2). */
	void resolveBindings(RemObjectExporter exporter, AuthInfo authInfo) throws IOException {
		ResolveOxidCall call = new ResolveOxidCall(exporter.getExporterId());
		call.setVersion(versionMajor, versionMinor);
		// Sent with the current version; the reply's IPID and dual string array are stored on the
		// exporter.
		call.send(PooledConnectionHandler.get(resolver, ComConstants.IID_IOXID_RESOLVER, authInfo), null, 0,
			ComConstants.IID_IOXID_RESOLVER);
		exporter.setObjectIdAndContext(call.getIpid(), call.getDualStringArray());
	}

	/** Creates an instance of a class on this machine (RemoteActivation) and returns a reference for iid. */
	StdObjRef activate(Uuid clsid, Uuid iid, AuthInfo authInfo) throws IOException {
		RemoteActivationCall call = new RemoteActivationCall(clsid, iid);
		call.setVersion(versionMajor, versionMinor);
		call.send(PooledConnectionHandler.get(resolver, ComConstants.IID_IREMOTE_ACTIVATION, authInfo), null, 0,
			ComConstants.IID_IREMOTE_ACTIVATION);
		// A major version of 0 leaves the current version in place; any other value replaces both
		// numbers for later calls.
		if (call.serverVersionMajor != 0) {
			versionMajor = call.serverVersionMajor;
			versionMinor = call.serverVersionMinor;
		}
		// The exporter receives the credentials, object id and bindings from the reply before the
		// reference is bound to it.
		RemObjectExporter exporter = getExporter(call.getOxid());
		exporter.authInfo = authInfo;
		exporter.setObjectIdAndContext(call.getObjectUuid(), call.getDualStringArray());
		StdObjRef ref = call.getObjectRef();
		ref.bind(getAddress(), exporter, iid);
		return ref;
	}

	/** Gives back every reference held on the objects of every machine. */
	static void releaseAll() {
		// Both levels iterate over clones, so exporters added or removed during the release do not
		// disturb the loops.
		Hashtable all = (Hashtable) endpoints.clone();
		for (Enumeration e = all.elements(); e.hasMoreElements();) {
			Endpoint endpoint = (Endpoint) e.nextElement();
			Hashtable exporters = (Hashtable) endpoint.exporters.clone();
			for (Enumeration x = exporters.elements(); x.hasMoreElements();)
				((RemObjectExporter) x.nextElement()).releaseAll();
		}
	}
}
