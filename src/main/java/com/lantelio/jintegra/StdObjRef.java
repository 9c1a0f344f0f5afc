/*
 * Objects are made for a local export (given OID, OXID, bindings and IPID) or by reading wire
 * data: a bare STDOBJREF, or an MInterfacePointer with or without pointer referent and
 * conformance. Every instance takes a process-wide increasing clientId, under which its public
 * references are counted with its exporter. On the client side the exporter is fixed by bind after
 * a query or activation, or lazily by getExporter through the resolver the bindings name; invoke,
 * forInterface and release all go through it. The static writers emit a standard OBJREF or a
 * custom one wrapping error information, which getException reads back.
 */
package com.lantelio.jintegra;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * A marshalled object reference (MS-DCOM 2.2.18 OBJREF): the standard form
 * with its STDOBJREF (flags, public references, OXID, OID, IPID) and the
 * DUALSTRINGARRAY of the exporter's resolver, or the custom form that carries
 * an error object. On the client side it also is the handle that calls on the
 * remote object go through.
 */
public class StdObjRef
{
	/** 'MEOW' */
	static final long SIGNATURE = 0x574f454dL;
	static final int OBJREF_STANDARD = 1;
	static final int OBJREF_CUSTOM = 4;

	/** Public references handed out with each reference to an exported object. */
	static final int PUBLIC_REFS = 5;

	/** HRESULT of an error object read back: the call's own HRESULT travels in its result. */
	static final long E_FAIL = 0x80004005L;

	/**
	 * Starts at 1 and is only read and advanced under the class lock in newClientId.
	 */
	private static long nextClientId = 1;

	Uuid iid;

	/** STDOBJREF flags (0x1000: SORF_NOPING). */
	int flags;
	int cPublicRefs;
	long oxid;
	long oid;
	Uuid ipid;
	StringBindings bindings;

	/** OBJREF_STANDARD or OBJREF_CUSTOM. */
	int type = OBJREF_STANDARD;

	/** Custom form: class of the unmarshaller and its data. */
	Uuid clsid;
	byte[] objectData;

	/** Client side: the exporter the calls go through and the id the references are counted under. */
	RemObjectExporter exporter;
	long clientId;

	/**
	 * A reference to an object exported by this JVM.
	 */
	StdObjRef(long oid, long oxid, StringBindings bindings, Uuid ipid)
	{
		// A local reference always carries PUBLIC_REFS public references; iid stays null until
		// set, and marshal then falls back to IDispatch.
		this.oid = oid;
		this.oxid = oxid;
		this.bindings = bindings;
		this.ipid = ipid;
		this.cPublicRefs = PUBLIC_REFS;
		this.clientId = newClientId();
	}

	/**
	 * Reads a bare STDOBJREF (as in a REMQIRESULT).
	 */
	StdObjRef(UnmarshalStream in) throws IOException
	{
		readStd(in);
		this.clientId = newClientId();
	}

	/**
	 * Reads an MInterfacePointer: the pointer referent if asked for, the
	 * conformance, the byte count and the OBJREF.
	 */
	StdObjRef(boolean withPointer, UnmarshalStream in) throws IOException
	{
		this(withPointer, true, in);
	}

	/**
	 * Reads an MInterfacePointer, with or without its pointer referent and its
	 * conformance (max count).
	 */
	StdObjRef(boolean withPointer, boolean withMaxCount, UnmarshalStream in) throws IOException
	{
		if (withPointer)
			in.readUnsignedInt(null, null);
		if (withMaxCount)
			in.readUnsignedInt(null, null);
		// The byte count is read unsigned and cast to int to size a buffer holding exactly the
		// OBJREF, which is then parsed from those bytes alone.
		byte[] data = new byte[(int) in.readUnsignedInt(null, null)];
		in.readFully(data, null);
		readObjRef(in.fromBytes(data));
		this.clientId = newClientId();
	}

	private static synchronized long newClientId()
	{
		return nextClientId++;
	}

	private void readStd(UnmarshalStream in) throws IOException
	{
		// Field order is flags, cPublicRefs, OXID, OID and IPID, with OXID and OID read as 64-bit
		// values.
		flags = (int) in.readUnsignedInt(null, null);
		cPublicRefs = (int) in.readUnsignedInt(null, null);
		oxid = in.readLong(null, null);
		oid = in.readLong(null, null);
		ipid = in.readUuid(null, null);
	}

	private void readObjRef(UnmarshalStream in) throws IOException
	{
		// The signature is read but not compared with SIGNATURE.
		in.readUnsignedInt(null, null); // signature
		type = (int) in.readUnsignedInt(null, null);
		iid = in.readUuid(null, null);
		// A custom OBJREF has no STDOBJREF or bindings, so oxid, oid, ipid and bindings keep their
		// defaults; objectData is what getException reads later.
		if (type == OBJREF_CUSTOM)
		{
			clsid = in.readUuid(null, null);
			in.readUnsignedInt(null, null); // cbExtension
			objectData = new byte[(int) in.readUnsignedInt(null, null)];
			in.readFully(objectData, null);
			return;
		}
		readStd(in);
		bindings = new StringBindings(in);
	}

	/**
	 * Writes a standard OBJREF.
	 */
	static void writeObjRef(MarshalStream out, Uuid iid, int flags, int cPublicRefs, long oxid, long oid,
		Uuid ipid, StringBindings bindings) throws IOException
	{
		// The same order readObjRef expects: signature, type, IID, then the STDOBJREF fields and
		// the resolver bindings, which must not be null.
		out.writeLongField(SIGNATURE, null, null);
		out.writeLongField(OBJREF_STANDARD, null, null);
		out.writeUuid(iid, null);
		out.writeLongField(flags, null, null);
		out.writeLongField(cPublicRefs, null, null);
		out.writeHyperField(oxid, null, null);
		out.writeHyperField(oid, null, null);
		out.writeUuid(ipid, null);
		bindings.write(out);
	}

	/**
	 * Writes the byte count and a custom OBJREF holding an error object
	 * (MS-DCOM 2.2.21.3 ErrorObjectData) with the exception's source and
	 * description.
	 */
	static void writeErrorCustomObjRef(MarshalStream out, AutomationException ae) throws IOException
	{
		// The error data is built first in its own stream so its length is known before the OBJREF
		// that holds it, and the OBJREF is built in turn so that its own length can lead it.
		MarshalStream data = out.newEmptyStream();
		data.writeLongField(0L, null, null); // dwVersion
		data.writeLongField(0L, null, null); // dwHelpContext
		data.writeUuid(ComConstants.IID_IDISPATCH, null);
		// Source, description and an absent help file, in the order readErrorString takes them
		// back.
		writeErrorString(data, ae.getSource());
		writeErrorString(data, ae.getDescription());
		writeErrorString(data, null); // help file
		byte[] bytes = data.getBytes();

		MarshalStream objref = out.newEmptyStream();
		objref.writeLongField(SIGNATURE, null, null);
		objref.writeLongField(OBJREF_CUSTOM, null, null);
		objref.writeUuid(ComConstants.ERR_UUID3, null);
		objref.writeUuid(ComConstants.ERROR_HANDLER_CLSID, null);
		objref.writeLongField(0L, null, null); // cbExtension
		objref.writeLongField(bytes.length, null, null);
		objref.writeBytes(bytes, 0, bytes.length, null);
		bytes = objref.getBytes();

		out.writeLongField(bytes.length, null, null);
		out.writeBytes(bytes, 0, bytes.length, null);
	}

	/** A signature and an ErrorInfoString (max count, offset, actual count, characters); a null string has signature 0 only. */
	private static void writeErrorString(MarshalStream out, String s) throws IOException
	{
		if (s == null)
		{
			out.writeLongField(0L, null, null);
			return;
		}
		// A nonzero marker, then a conformant varying header, then the characters, with no
		// terminator counted; e.g. "abc" writes FFFFFFFF, 3, 0, 3 and three characters.
		out.writeLongField(0xFFFFFFFFL, null, null);
		out.writeLongField(s.length(), null, null);
		out.writeLongField(0L, null, null);
		out.writeLongField(s.length(), null, null);
		out.writeWideString(s, null);
	}

	private static String readErrorString(UnmarshalStream in) throws IOException
	{
		// A zero marker means a null string; otherwise max count and offset are skipped and
		// actual-count characters are read.
		if (in.readUnsignedInt(null, null) == 0)
			return null;
		in.readUnsignedInt(null, null);
		in.readUnsignedInt(null, null);
		return in.readChars(null, (int) in.readUnsignedInt(null, null));
	}

	/**
	 * The exception carried by a custom OBJREF's error object, null for other references.
	 */
	AutomationException getException() throws IOException
	{
		if (objectData == null)
			return null;
		UnmarshalStream in = new UnmarshalStream(true, new ByteArrayInputStream(objectData), null);
		in.readUnsignedInt(null, null); // dwVersion
		in.readUnsignedInt(null, null); // dwHelpContext
		in.readUuid(null, null);
		String source = readErrorString(in);
		// Only source and description are read, and the help file entry is left unread; the
		// HRESULT is always E_FAIL.
		AutomationException ae = new AutomationException(E_FAIL, readErrorString(in));
		ae.source = source;
		return ae;
	}

	int getCPublicRefs()
	{
		return cPublicRefs;
	}

	/** Writes this reference as an MInterfacePointer for its own IID, without a pointer referent. */
	void marshal(MarshalStream out) throws IOException
	{
		marshal(out, iid, false);
	}

	/**
	 * Writes this reference as an MInterfacePointer for the given IID: the
	 * pointer referent if asked for, the conformance, the byte count and the OBJREF.
	 */
	void marshal(MarshalStream out, Uuid iid, boolean withPointer) throws IOException
	{
		// The pointer referent value is taken from out.nextCallId().
		if (withPointer)
			out.writeLongField(out.nextCallId(), null, null);
		MarshalStream objref = out.newEmptyStream();
		if (iid == null) // the reference's own interface; a reference to an exported object is for IDispatch
			iid = this.iid != null ? this.iid : ComConstants.IID_IDISPATCH;
		writeObjRef(objref, iid, flags, cPublicRefs, oxid, oid, ipid, bindings);
		byte[] bytes = objref.getBytes();
		// The length goes out twice, as conformance and as byte count, matching what the reading
		// constructor skips and then reads.
		out.writeLongField(bytes.length, null, null);
		out.writeLongField(bytes.length, null, null);
		out.writeBytes(bytes, 0, bytes.length, null);
	}

	void writeInterface(MarshalStream out, Uuid iid, boolean withPointer) throws IOException
	{
		marshal(out, iid, withPointer);
	}

	/**
	 * A reference to the same object for another interface: this one, or the
	 * result of a RemQueryInterface on the object's exporter.
	 */
	StdObjRef forInterface(Uuid iid, AuthInfo authInfo) throws IOException
	{
		// Asking for no interface or the same one returns this very object, with no call and no
		// new reference.
		if (iid == null || iid.equals(this.iid))
			return this;
		StdObjRef ref = getExporter().queryInterface(ipid, iid, authInfo);
		if (ref == null)
			throw new AutomationException(0x80004002L); // E_NOINTERFACE
		// The queried reference carries this reference's bindings, so a later getExporter on it
		// reaches the same resolver.
		ref.bindings = bindings;
		return ref;
	}

	/** The Java object when this references an object exported by this JVM, else null. */
	Object resolve()
	{
		ComObjectProxy proxy = LicenseRegistry.findByIpid(ipid);
		// Both IPID and OXID must match, because an OXID other than this JVM's start time means
		// the IPID belongs to another exporter.
		if (proxy == null || oxid != LicenseRegistry.getStartTime())
			return null;
		return proxy.wrapped;
	}

	/** The key the exported object this references is registered under. */
	Object getKey()
	{
		return resolve();
	}

	/** Ties a reference returned by a RemQueryInterface or a RemoteActivation to the exporter (of the endpoint at address) that returned it. */
	void bind(Object address, RemObjectExporter exporter, Uuid iid)
	{
		this.exporter = exporter;
		this.iid = iid;
		// Counts this reference's public references with the exporter under clientId, just as
		// getExporter does when it finds the exporter itself.
		exporter.addRef(ipid, clientId, cPublicRefs);
	}

	/** The exporter of the object's OXID, found through the resolver the bindings name. */
	synchronized RemObjectExporter getExporter()
	{
		// Synchronized so that concurrent first calls look up the exporter once and add the
		// references once.
		if (exporter == null)
		{
			exporter = Endpoint.get(bindings).getExporter(oxid);
			exporter.addRef(ipid, clientId, cPublicRefs);
		}
		return exporter;
	}

	/** Makes a call on the remote object through this reference's IPID. */
	void invoke(Rpc rpc, Uuid iid, AuthInfo authInfo) throws IOException
	{
		getExporter().sendCall(ipid, rpc, iid, authInfo);
	}

	/** Gives back the references this reference holds on the remote object. */
	void release(AuthInfo authInfo)
	{
		try
		{
			// Goes through getExporter, so a reference never used before looks up its exporter
			// first; an IOException here is only logged.
			getExporter().release(ipid, clientId, cPublicRefs, false, authInfo);
		}
		catch (IOException e)
		{
			Log.logMessage(e.toString());
		}
	}
}
