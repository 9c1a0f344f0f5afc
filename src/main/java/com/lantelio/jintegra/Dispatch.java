/*
 * Client proxy for one COM object. It holds an object reference, the IID it is used through and
 * its credentials, and sends every call through invoke to that reference. Late-bound calls resolve
 * names to DISPIDs with GetIdsOfNames, cached per name, then send IDispatch::Invoke through
 * InvokeCall. Early-bound calls go through vtblInvoke and VtblCall. After release, getObjRef,
 * queryInterface and invoke throw. The static parts hold the lazily initialised service executor
 * and the native-mode switch.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.Executor;

import java.io.IOException;
import java.security.AccessController;
import java.util.Hashtable;

/**
 * The client side of a COM object: calls on it go through its object reference
 * (StdObjRef) over DCOM, by IDispatch (late bound) or through its vtable.
 * The class also holds the runtime's global mode flags and the executor of the
 * service provider interface.
 */
public class Dispatch {

	// Global mode flags, read in conditions that stay false in normal running.
	static boolean OPTIMIZE = false;
	static boolean debug = false;
	static boolean H = false;
	static boolean alternatePath = false;
	static boolean flowFlag = false;
	static boolean alternateFlow = false;
	static boolean altFlow = false;
	static boolean branchFlag = false;
	static boolean controlFlag = false;

	/** Build information the log prints after the version. */
	static String info = "";

	/** Native (Windows DLL) mode: never on in this build. */
	private static boolean nativeMode = false;

	/**
	 * Stored only by setExecutor; getExecutor returns it after running the one-time
	 * initialisation.
	 */
	private static Executor executor;
	/**
	 * Set before the initialisation runs, so initialisation is attempted once per JVM even if it
	 * fails or re-enters getExecutor on the same thread.
	 */
	private static boolean spiStarted = false;

	// IDispatch::Invoke flags (MS-OAUT 3.1.4.4)
	static final int DISPATCH_METHOD = 1;
	static final int DISPATCH_PROPERTYGET = 2;

	/** The reference calls go through, the interface it is used as, and the credentials. */
	StdObjRef objRef;
	Uuid iid;
	AuthInfo authInfo;
	/**
	 * Once true it stays true: release returns early, and getObjRef, queryInterface and invoke
	 * throw RuntimeException.
	 */
	private boolean released = false;

	/** DISPIDs found by name. */
	private Hashtable dispIds = new Hashtable();

	/**
	 * Leaves objRef, iid and authInfo null for subclasses to fill; while objRef is null, release
	 * only sets the flag.
	 */
	protected Dispatch() {
	}

	/**
	 * A client object for a COM object: objOrRef is an object reference, another
	 * client object or a RemoteObjRef; iidOrName the IID it is used through
	 * (null: IDispatch).
	 */
	public Dispatch(Object objOrRef, String iidOrName) throws IOException {
		// A RemoteObjRef is unwrapped first, so the dispatch it yields then goes through the
		// Dispatch branch below and lends its credentials as well as its reference.
		if (objOrRef instanceof RemoteObjRef)
			objOrRef = ((RemoteObjRef) objOrRef).getJintegraDispatch();
		if (objOrRef instanceof Dispatch) {
			authInfo = ((Dispatch) objOrRef).authInfo;
			objOrRef = ((Dispatch) objOrRef).getObjRef();
		}
		// Anything left that is not a StdObjRef, including null, is rejected with an
		// AutomationException carrying 0x80070057.
		if (!(objOrRef instanceof StdObjRef))
			throw new AutomationException(0x80070057L, ErrorMessages.translate(ErrorMessages.ARGUMENT_NOT_COM_OBJECT, objOrRef));
		objRef = (StdObjRef) objOrRef;
		// A null iidOrName means the object is used through IDispatch; any other value is parsed
		// with new Uuid.
		iid = iidOrName == null ? ComConstants.IID_IDISPATCH : new Uuid(iidOrName);
	}

	/**
	 * Creates an instance of the class clsid on the given host (remote activation)
	 * and uses it through the interface iid.
	 */
	protected Dispatch(String clsid, String iid, String host, AuthInfo authInfo) throws IOException {
		this.iid = new Uuid(iid);
		this.authInfo = authInfo;
		// Activation goes to the host's cached Endpoint. An AutomationException is logged with the
		// CLSID and host and then rethrown; other IOExceptions pass up without being logged.
		try {
			objRef = Endpoint.forHost(host).activate(new Uuid(clsid), this.iid, authInfo);
		} catch (AutomationException e) {
			Log.logMessage(ErrorMessages.translate(ErrorMessages.CREATE_INSTANCE_FAILED, new Object[] { clsid, host, e }));
			throw e;
		}
	}

	/** The reference this object's calls go through. */
	public StdObjRef getObjRef() {
		if (released)
			throw new RuntimeException(ErrorMessages.ATTEMPT_TO_GET_REF_ON_A_RELEASED_OBJ);
		return objRef;
	}

	/** Replaces the reference by one for this object's interface (RemQueryInterface). */
	public void queryInterface() throws IOException {
		if (released)
			throw new RuntimeException(ErrorMessages.ATTEMPT_TO_QUERY_INTERFACE_ON_A_RELEASED_OBJ);
		// The old reference is not released here. Callers that own it compare getObjRef before and
		// after, as ConnectionPointProxy.exportObject does.
		objRef = objRef.forInterface(iid, authInfo);
	}

	/** The version of the runtime a generated client class was made for. */
	protected String getJintegraVersion() {
		return Version.getRootVersion();
	}

	/** Gives back the references held on the COM object; later calls fail. */
	void release() {
		if (released)
			return;
		// The flag is set before the reference is released, so a second call returns at once even
		// if the first release threw.
		released = true;
		if (objRef != null)
			objRef.release(authInfo);
	}

	/**
	 * Calls method number opnum of this object's interface through its vtable;
	 * out parameters come back in the one-element arrays of args.
	 */
	public Object vtblInvoke(String name, int opnum, Object[] args) throws IOException {
		// The Marshaller encodes args for method opnum of iid. After the reply, call.result holds
		// the retval parameter's value, or null if the method has none.
		VtblCall call = new VtblCall(new Marshaller(iid, opnum, args), name, opnum);
		invoke(call, iid);
		return call.result;
	}

	/** The object currently registered as active for the ProgID (native mode only). */
	public static Object getActiveObject(String progId) throws AutomationException, IOException {
		// nativeMode is false in this build, so this logs and then always throws an
		// AutomationException; bindUsingMoniker behaves the same way.
		checkNativeMode(true);
		throw new AutomationException(0x80004001L, ErrorMessages.translate(ErrorMessages.METHOD_CANNOT_USE_IN_DCOM_MODE, progId));
	}

	/** The object a moniker names (native mode only). */
	public static Object bindUsingMoniker(String moniker) throws AutomationException, IOException {
		checkNativeMode(true);
		throw new AutomationException(0x80004001L, ErrorMessages.translate(ErrorMessages.METHOD_CANNOT_USE_IN_DCOM_MODE, moniker));
	}

	public Object getPropertyByName(String name) throws NoSuchFieldException, IOException, AutomationException {
		return getPropertyByName(name, null);
	}

	/** Reads a property by name through IDispatch, indexed when indices is not null. */
	public Object getPropertyByName(String name, Object indices) throws NoSuchFieldException, IOException, AutomationException {
		int dispId = getIdOfName(name);
		if (dispId == -1)
			throw new NoSuchFieldException(ErrorMessages.translate(ErrorMessages.NO_SUCH_PROPERTY, name));
		// Example: indices "A" becomes {"A"}, an Object[] is passed as it is, and null sends no
		// arguments.
		Object[] args = indices == null ? new Object[0]
			: indices instanceof Object[] ? (Object[]) indices : new Object[] { indices };
		return invokeDispatch(dispId, DISPATCH_PROPERTYGET, args);
	}

	/** Calls a method by name through IDispatch. */
	public Object invokeMethodByName(String methodName, Object[] args) throws NoSuchMethodException, IOException, AutomationException {
		int dispId = getIdOfName(methodName);
		if (dispId == -1)
			throw new NoSuchMethodException(ErrorMessages.translate(ErrorMessages.NO_SUCH_METHOD, methodName));
		// A null args array is sent as zero arguments.
		return invokeDispatch(dispId, DISPATCH_METHOD, args == null ? new Object[0] : args);
	}

	/** The DISPID of a member (IDispatch::GetIDsOfNames), -1 if the object has none of that name. */
	int getIdOfName(String name) throws IOException {
		// Names are cached exactly as given, and a failed lookup is cached as -1, so a missing
		// member costs only one round trip.
		Integer id = (Integer) dispIds.get(name);
		if (id == null) {
			GetIdsOfNames call = new GetIdsOfNames(name);
			invoke(call, iid);
			id = new Integer(call.hasFailed() ? -1 : call.getId());
			dispIds.put(name, id);
		}
		return id.intValue();
	}

	Object invokeDispatch(int dispId, int flags, Object[] args) throws IOException {
		InvokeCall call = new InvokeCall(dispId, flags, args);
		invoke(call, iid);
		// An error set while reading the reply wins over any result; a null result means the
		// server returned no VARIANT.
		if (call.error != null)
			throw call.error;
		return call.result == null ? null : call.result.getVARIANT();
	}

	/** Sends a call to the object. */
	void invoke(Rpc call, Uuid callIid) throws IOException {
		// Every remote call passes through here, so this released check covers the vtable,
		// IDispatch and GetIdsOfNames paths alike.
		if (released)
			throw new RuntimeException(ErrorMessages.ATTEMPT_TO_INVOKE_RPC_ON_A_RELEASED_OBJ);
		objRef.invoke(call, callIid, authInfo);
	}

	public String toString() {
		return ErrorMessages.translate(ErrorMessages.WRAPPER_AROUND, objRef);
	}

	/** The executor of the service provider interface, loaded on first use. */
	static synchronized Executor getExecutor() {
		if (!spiStarted) {
			spiStarted = true;
			AccessController.doPrivileged(new SpiInitAction());
		}
		return executor;
	}

	static synchronized void setExecutor(Executor e) {
		executor = e;
	}

	/** Before the executor is loaded: the banner. */
	static void prepareSpi() {
		LogConfig.printBanner();
	}

	/** After the executor is loaded: the shutdown hook that releases what is left. */
	static void finishSpiInit() {
		SpiShutdown.install();
	}

	static boolean isNativeMode() {
		return nativeMode;
	}

	/** Releases go through the executor when it runs tasks on threads of its own. */
	static boolean useReleaseExecutor() {
		// Calling this runs the SPI initialisation if it has not run yet.
		return getExecutor().isThreadingAvailable();
	}

	/** Whether native mode is on; logs when a caller that needs it finds it off. */
	static boolean checkNativeMode(boolean needed) {
		// This only logs; callers that need native mode decide for themselves what to do when
		// false comes back.
		if (needed && !nativeMode)
			Log.logMessage(ErrorMessages.ATTEMPT_TO_USE_ACTIVEX_IN_NON_NATIVE_MODE);
		return nativeMode;
	}

	/** A call of a method through the interface's vtable, marshalled by Marshaller. */
	static final class VtblCall extends Rpc {
		Marshaller marshaller;
		String name;
		int opnum;
		Object result;

		VtblCall(Marshaller marshaller, String name, int opnum) {
			this.marshaller = marshaller;
			this.name = name;
			this.opnum = opnum;
		}

		int getOpnum() {
			return opnum;
		}

		String getMethodName() {
			return name;
		}

		void writeBody(MarshalStream stream) throws IOException {
			// A causality id is taken from CausalityIds on each write. It and the negotiated COM
			// version must be set on the marshaller before buildRequest encodes the request.
			causalityId = CausalityIds.acquire(handle, name);
			marshaller.setCausalityId(causalityId);
			marshaller.setVersion(versionMajor, versionMinor);
			byte[] request = marshaller.buildRequest().getBytes();
			stream.writeBytes(request, 0, request.length, null);
		}

		void readBody(UnmarshalStream stream) throws IOException {
			// Reads follow the reply's layout: response header, then out parameters, then the
			// HRESULT.
			readResponse(stream);
			marshaller.readOutParams(stream);
			long hresult = stream.readUnsignedInt(null, null);
			// An error from readResponse takes precedence over a failing HRESULT.
			if (error != null)
				throw error;
			if (hresult != 0)
				throw new AutomationException(hresult);
			Object[] args = marshaller.args;
			MemberDesc desc = marshaller.memberDesc;
			// Out values come back in one-element arrays. The loop copies each retval parameter's
			// element into result and stops at the shorter of the parameter list and args, so the
			// last retval found wins.
			for (int i = 0; i < desc.params.length && i < args.length; i++)
				if (desc.params[i].isRetval() && args[i] instanceof Object[])
					result = ((Object[]) args[i])[0];
		}
	}

	/** IDispatch::Invoke (MS-OAUT 3.1.4.4), opnum 6, without by-reference arguments. */
	static final class InvokeCall extends Rpc {
		int dispId;
		int flags;
		Object[] args;
		Variant result;

		InvokeCall(int dispId, int flags, Object[] args) {
			this.dispId = dispId;
			this.flags = flags;
			this.args = args;
		}

		int getOpnum() {
			return 6;
		}

		String getMethodName() {
			return "";
		}

		void writeBody(MarshalStream s) throws IOException {
			writeRequestHeader(s);
			// After the request header come dispIdMember, riid (the null IID), the locale and the
			// call flags.
			s.writeLongField(dispId, null, null);
			s.writeUuid(ComConstants.NULL_UUID, null);
			s.writeLongField(1033, null, null); // LCID
			s.writeLongField(flags, null, null);
			// DISPPARAMS: rgvarg, rgdispidNamedArgs, cArgs, cNamedArgs
			int n = args.length;
			// rgvarg is a pointer: a fresh referent id when there are arguments, 0 when there are
			// none. rgdispidNamedArgs is always null and cNamedArgs always 0.
			s.writeLongField(n == 0 ? 0 : s.nextCallId(), null, null);
			s.writeLongField(0, null, null);
			s.writeLongField(n, null, null);
			s.writeLongField(0, null, null);
			if (n > 0) {
				// The deferred rgvarg array: its count, one referent id per VARIANT, then the
				// VARIANT bodies. For example, args {a, b, c} are written as c, b, a.
				s.writeLongField(n, null, null);
				for (int i = 0; i < n; i++)
					s.writeLongField(s.nextCallId(), null, null);
				// the arguments go last first
				for (int i = n - 1; i >= 0; i--)
					argument(args[i]).writeTo(s);
			}
			// cVarRef, rgVarRefIdx, rgVarRef
			s.writeLongField(0, null, null);
			s.writeLongField(0, null, null);
			s.writeLongField(0, null, null);
		}

		/** An argument as a variant; null is a missing optional argument. */
		private static Variant argument(Object arg) {
			// A Variant passes through unchanged; any other non-null object is wrapped as
			// VT_VARIANT.
			if (arg instanceof Variant)
				return (Variant) arg;
			if (arg == null)
				return new Variant(null, Variant.VT_ERROR, Variant.DISP_E_PARAMNOTFOUND);
			return new Variant(null, Variant.VT_VARIANT, arg);
		}

		void readBody(UnmarshalStream in) throws IOException {
			readResponse(in);
			// The first value is the pVarResult pointer; a VARIANT follows only when it is
			// non-zero.
			if (in.readUnsignedInt(null, null) != 0) {
				result = new Variant(null);
				result.readFrom(in);
			}
			// EXCEPINFO
			in.readUnsignedShort(null, null);
			in.readUnsignedShort(null, null);
			// Next come the pointers to source, description and help file, followed by the help
			// context, two reserved values and scode.
			long source = in.readUnsignedInt(null, null);
			long description = in.readUnsignedInt(null, null);
			long helpFile = in.readUnsignedInt(null, null);
			in.readUnsignedInt(null, null);
			in.readUnsignedInt(null, null);
			in.readUnsignedInt(null, null);
			long scode = in.readUnsignedInt(null, null);
			// The BSTR bodies follow the structure in pointer order and are read only for non-zero
			// pointers. The help file text is read only to advance the stream and is then dropped.
			String sourceText = source == 0 ? null : readBstr(in);
			String descriptionText = description == 0 ? null : readBstr(in);
			if (helpFile != 0)
				readBstr(in);
			in.readUnsignedInt(null, null); // puArgErr
			in.readUnsignedInt(null, null); // rgVarRef
			long hresult = in.readUnsignedInt(null, null);
			// scode is preferred over the returned HRESULT, and an error already set by
			// readResponse is kept.
			if (hresult != 0 && error == null) {
				error = new AutomationException(scode != 0 ? scode : hresult, descriptionText);
				error.source = sourceText;
			}
		}

		/** A BSTR body (FLAGGED_WORD_BLOB): maximum count, byte length, count, characters. */
		private static String readBstr(UnmarshalStream in) throws IOException {
			// Aligns to 4 first; the first two counts are skipped, and the third gives the number
			// of characters to read.
			in.alignTo(4);
			in.readUnsignedInt(null, null);
			in.readUnsignedInt(null, null);
			return in.readChars(null, (int) in.readUnsignedInt(null, null));
		}
	}
}
