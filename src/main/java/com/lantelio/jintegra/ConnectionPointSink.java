package com.lantelio.jintegra;

/**
 * The enumerator of a connection point's connections (IEnumConnections), as
 * the connection point returned it.
 */
class ConnectionPointSink {
	StdObjRef enumRef;
	AuthInfo authInfo;

	ConnectionPointSink(StdObjRef enumRef, AuthInfo authInfo) {
		this.enumRef = enumRef;
		this.authInfo = authInfo;
	}
}
