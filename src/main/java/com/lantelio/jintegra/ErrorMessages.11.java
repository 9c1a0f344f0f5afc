package com.lantelio.jintegra;

import com.lantelio.spi.Manager;
import com.lantelio.spi.Translate;

import java.lang.reflect.Field;
import java.text.MessageFormat;

class ErrorMessages {
	public static String UNIMPLEMENTED = decode("");
	public static String THREW_NULL_POINTER_EXCEPTION = decode("");
	public static String THREW_NULL_POINTER_EXCEPTION_WAIT_AND_RETRY = decode("");
	public static String UNIMPLEMENTED_INVOCATION = decode("");
	public static String INTERNAL_ERROR_TRANSLATING = decode("");
	public static String TRACK_OBJECTS_IN_CURRENT_THREAD_NOT_CALLED = decode("");
	public static String SECURITY_EXCEPTION_OPENING_SOCKET = decode("");
	public static String SECURITY_EXCEPTION_WHILE_TRYING_TO_LISTEN_ON_A_PORT = decode("");
	public static String REQUEST_RECEIVED_ON_UNKNOWN_SET_CREATING_IT = decode("");
	public static String RESPONSE_FROM_REM_QUERY_INTERFACE_FOR_IID = decode("");
	public static String WRAPPER_AROUND = decode("");
	public static String UNREFERENCED_NOTIFIER_CHECKER_HAS_DIED = decode("");
	public static String UNREFERENCED_NOTIFIER_GOT_EXCEPTION = decode("");
	public static String RPC_BIND_ERROR = decode("");
	public static String RPC_BIND_PROTOCOL_ERROR = decode("");
	public static String RPC_EXPECTED_BIND_BUT_GOT = decode("");
	public static String RPC_CONNECTION_HANDLER_SEND_FAILED = decode("");
	public static String RPC_CONNECTION_HANDLER_WAIT_FOR_RESPONSE_FAILED = decode("");
	public static String RPC_CONNECTION_HANDLER_WAIT_FOR_RESPONSE_FAILED_UNEXPECTED = decode("");
	public static String RPC_CONNECTION_HANDLER_WAIT_FOR_RESPONSE_2_FAILED = decode("");
	public static String UNABLE_TO_ESTABLISH_PURE_AUTH = decode("");
	public static String SANITY_CHECK_ON_AUTH_TYPE_FAILED = decode("");
	public static String TARGET_NOT_INTERFACE_DESC_TARGET_CLASS = decode("");
	public static String RPC_PROTOCOL_ERROR = decode("");
	public static String RPC_FAULT_RECEIVED = decode("");
	public static String TERMINATING_WITH_EXCEPTION = decode("");
	public static String UNEXPECTED_MESSAGE_TYPE_IN_SPDU = decode("");
	public static String UNABLE_TO_RECEIVE_CALLS = decode("");
	public static String UNHANDLED_ENUM_CONNECTION_POINTS_CALL = decode("");
	public static String UNEXPECTED_IO_EXCEPTION_WHILE_HANDLING_A_REQUEST = decode("");
	public static String RESPONSE_STATUS_NOT_OK = decode("");
	public static String RESPONSE_LENGTH_WAS_NOT_ONE = decode("");
	public static String UNKNOWN_COM_INTERFACE = decode("");
	public static String UNABLE_TO_ESTABLISH_RPC_CONNECTION = decode("");
	public static String UNABLE_TO_ESTABLISH_RPC_CONNECTION_TO_DCOM_SCM = decode("");
	public static String VARIANT_NOT_SUPPORTED_FOR_PARAMETER = decode("");
	public static String VARIANT_NOT_SUPPORTED = decode("");
	public static String TWO_DIMENSIONAL_ARRAYS_OF_TYPE_NOT_SUPPORTED = decode("");
	public static String SENDING_ARRAYS_OF_TYPE_NOT_SUPPORTED_ERROR = decode("");
	public static String SENDING_ARRAYS_OF_TYPE_NOT_SUPPORTED_EXCEPTION = decode("");
	public static String TOO_MANY_DIMENSIONS = decode("");
	public static String UNEXPECTED_USING = decode("");
	public static String UNEXPECTED_USING_AND_CHECK_IF_COMPILED = decode("");
	public static String TKIND_NOT_SUPPORTED = decode("");
	public static String SIZE_EXCEEDED_COM_DECIMALS_MAX_SIZE = decode("");
	public static String UNABLE_TO_CREATE_LOG_FILE = decode("");
	public static String UNEXPECTED_INVOKING = decode("");
	public static String UNEXPECTED_ERROR_INVOKING = decode("");
	public static String STRUCTURE_NULL_ON_SECOND_PASS = decode("");
	public static String UNKNOWN_ALIGNMENT_FOR = decode("");
	public static String UNEXPECTED_ERROR_AT_STAGE = decode("");
	public static String UNEXPECTED = decode("");
	public static String TOO_MANY_SECURITY_BINDINGS = decode(""); 
	public static String TOO_MANY_STRING_BINDINGS = decode("");
	public static String UNKNOWN_STRUCT_UUID = decode("");
	public static String UNKNOWN_STRUCT_CLASS = decode("");
	public static String UNADVISE_ON_AND_GAVE_ERROR = decode("");
	public static String EXECUTOR_UNEXPECTED_ERROR = decode("");
	public static String UNCLAIMED_POINTER_IDS = decode("");
	
	private static Translate translator = (Translate) Manager.get(
			ErrorMessages.ownerClass == null ? (ErrorMessages.ownerClass = loadClass(decode(""))) : ErrorMessages.ownerClass,
			ErrorMessages.managerType == null ? (ErrorMessages.managerType = loadClass(decode(""))) : ErrorMessages.managerType);
	
	public static String translate(String text, Object s1) {
		try {
			return MessageFormat.format(text, new Object[]{ s1 });
		} catch(Exception x) {
			// fall back to formatting with an empty argument
			String s = new String("");
			return MessageFormat.format(text, new Object[]{ s });
		}
	}
	
	public static String translate(String text, boolean b1) {
		return MessageFormat.format(text, new Object[]{ new Boolean(b1) });
	}
	
	public static String translate(String text, int n1) {
		return MessageFormat.format(text, new Object[]{ new Integer(n1) });
	}
	
	public static String translate(String text, int n1, int n2) {
		return MessageFormat.format(text, new Object[]{ new Integer(n1), new Integer(n2) });
	}		
	
	public static String translate(String text, Object s1, Object s2) {
		return MessageFormat.format(text, new Object[]{ s1, s2 });
	}
	
	public static String translate(String text, Object[] s) {
		return MessageFormat.format(text, s);
	}	
	
	static Class ownerClass;
	static Class managerType;
	
	static Class loadClass(String clName) {
		try {
			return Class.forName(clName);
		}
		catch (ClassNotFoundException cc) { throw new NoClassDefFoundError(cc.getMessage()); }
	}

static{
	if(translator != null) {
		try {		
			if(ownerClass == null) ownerClass = loadClass(decode(""));
			Field[] fields = ownerClass.getDeclaredFields();
			for(int z=0;z<fields.length;z++) {
				String name = fields[z].getName();
				Object value = fields[z].get(null);
				if(value instanceof String) {
					String text = (String) value;
					fields[z].set(null, translator.textOf(name, text));
				}
			}
		} catch(Exception t) {
			throw new RuntimeException(ErrorMessages.INTERNAL_ERROR_TRANSLATING + t);
		}
	}
}

// reverses the XOR encoding of the string constants
private static String decode(String s) {
	char[] chars = s.toCharArray();
	
	for(int a=0;a<chars.length;a++) {
		int i;
		switch(a % 5) {
			case 0: i = 105; break;
			case 1: i = 20; break;
			case 2: i = 117; break;
			case 3: i = 77; break;
			default: i = 7; break; 
		}
		chars[a] = (char) (chars[a] ^ i); 
	}
	
	return new String(chars);
	}
}
