/*
 * Plain holder that pairs the IEnumConnections reference with the credentials its later calls
 * need.
 */
package com.lantelio.jintegra;

/**
 * The enumerator of a connection point's connections (IEnumConnections), as
 * the connection point returned it.
 */
class EnumConnectionsRef {
	StdObjRef enumRef;
	AuthInfo authInfo;

	EnumConnectionsRef(StdObjRef enumRef, AuthInfo authInfo) {
		this.enumRef = enumRef;
		this.authInfo = authInfo;
	}
}
