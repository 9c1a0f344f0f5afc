/*
 * Runs two round trips. In the first, an StdObjRef marshalled as an interface pointer is parsed
 * back with its IID, IPID, OXID, OID, public reference count and bindings. In the second, a
 * hand-built batch QueryInterface response is read into RemQueryInterfaceBatch, which must keep
 * both the HRESULT and the object reference of its single result.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class StdObjRefTest {

	/** An OBJREF written as an MInterfacePointer reads back with its IID, STDOBJREF and bindings. */
	@Test
	public void objRefRoundTrip() throws Exception {
		StringBindings bindings = new StringBindings();
		bindings.addStringBinding(7, "127.0.0.1");
		bindings.addSecurityBinding(10, 0xFFFF, "");
		Uuid iid = new Uuid();
		Uuid ipid = new Uuid();
		StdObjRef ref = new StdObjRef(42L, 0x1122334455667788L, bindings, ipid);
		MarshalStream out = new MarshalStream(true, null);
		ref.marshal(out, iid, true);
		byte[] bytes = out.getBytes();

		// pointer referent, conformance, byte count, then 'MEOW' and OBJREF_STANDARD
		assertEquals(bytes.length - 12, bytes[4] & 0xff | (bytes[5] & 0xff) << 8);
		// Compares only the low bytes of the conformance count and the byte count.
		assertEquals(bytes[4], bytes[8]);
		assertArrayEquals(new byte[] { 'M', 'E', 'O', 'W', 1, 0, 0, 0 }, java.util.Arrays.copyOfRange(bytes, 12, 20));

		StdObjRef back = new StdObjRef(true, new UnmarshalStream(true, new ByteArrayInputStream(bytes), null));
		assertEquals(iid.toString(), back.iid.toString());
		assertEquals(ipid.toString(), back.ipid.toString());
		assertEquals(0x1122334455667788L, back.oxid);
		assertEquals(42L, back.oid);
		// The four-argument constructor takes no reference count, yet the count read back equals
		// PUBLIC_REFS.
		assertEquals(StdObjRef.PUBLIC_REFS, back.getCPublicRefs());
		assertEquals("127.0.0.1", back.bindings.getNetworkAddress());
	}

	/** A batch QueryInterface response keeps each result's error code and object reference for the caller. */
	@Test
	public void batchQueryResults() throws Exception {
		StringBindings bindings = new StringBindings();
		bindings.addStringBinding(7, "127.0.0.1");
		MarshalStream objref = new MarshalStream(true, null);
		StdObjRef.writeObjRef(objref, new Uuid(), 0, 5, 7L, 9L, new Uuid(), bindings);
		byte[] ref = objref.getBytes();
		MarshalStream m = new MarshalStream(true, null);
		// 0x80004002 is E_NOINTERFACE. The object reference still follows it, so the batch must
		// keep an error code and a reference for the same entry.
		long[] head = { 0, 0, 1, 1, 1, 1, 0x80004002L, ref.length }; // ORPCTHAT, array, result, objref size
		for (int i = 0; i < head.length; i++)
			m.writeLongField(head[i], null, null);
		m.writeBytes(ref, 0, ref.length, null);
		m.writeLongField(0, null, null);
		m.writeLongField(0, null, null);
		// Sized for one result, matching the count of 1 written in the header array.
		RemQueryInterfaceBatch batch = new RemQueryInterfaceBatch(1);
		batch.readBody(new UnmarshalStream(true, new ByteArrayInputStream(m.getBytes()), null));
		assertEquals(0x80004002L, batch.errors[0]);
		assertEquals(9L, batch.refs[0].oid);
	}
}
