/*
 * Exports the source object once at construction and keeps that reference; writeBody marshals it
 * after the request header, and readBody takes the reply apart.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * IConnectionPoint::Advise (opnum 5): hands the connection point a reference
 * to a Java event sink, exported by this JVM, and gets the cookie back.
 */
class Advise extends Rpc {
	private StdObjRef objRef;
	private long cookie;

	Advise(Object source) throws IOException {
		objRef = LicenseRegistry.getObjRef2(source, null, null);
	}

	/** The reference handed out for the sink. */
	StdObjRef getObjRef() {
		return objRef;
	}

	long getCookie() {
		return cookie;
	}

	String getMethodName() {
		return "";
	}

	void writeBody(MarshalStream stream) throws IOException {
		writeRequestHeader(stream);
		objRef.marshal(stream, null, true);
	}

	void readBody(UnmarshalStream stream) throws IOException {
		readResponse(stream);
		// The reply holds the cookie and then the HRESULT; a non-zero HRESULT throws
		// AutomationException, after the cookie has already been stored.
		cookie = stream.readUnsignedInt(null, null);
		long hresult = stream.readUnsignedInt(null, null);
		if (hresult != 0)
			throw new AutomationException(hresult);
	}

	int getOpnum() {
		return 5;
	}
}
