package com.lantelio.jintegra;

// Message constants, each produced by passing its encoded text through decode.
class ErrorMessages	{

    static Class cachedClass;

    // -----------------------------------------------------------------------
    // Error Messages
    // -----------------------------------------------------------------------

    public static String DCOM_TO_REMOTE_OBJ_DISCONNECTED_IN_WAIT_FOR_RESPONSE = decode("");
    public static String DCOM_TO_REMOTE_OBJ_DISCONNECTED_IN_WAIT_FOR_RESPONSE_2 = decode("");
    public static String DELIBERATE_EXCEPTION = decode("");
    public static String DELIBERATE_EXCEPTION_TO_PRINT_STACK_TRACE = decode("");
    public static String DO_NOT_KNOW_HOW_TO_MARSHAL = decode("");
    public static String DOMAIN_USER_PASSWORD_INCORRECT = decode("");
    public static String ELEMENT_IN_DATE_ARRAY_IS_NULL = decode("");
    public static String ERROR_ACTIVATING = decode("");
    public static String ERROR_ATTEMPTING_TO_REM_ADD_REF = decode("");
    public static String ERROR_CALLING_INITIALIZE_COM = decode("");
    public static String ERROR_CLOSING_ALL_CONNECTIONS = decode("");
    public static String ERROR_GETTING_PARAMETERS = decode("");
    public static String ERROR_INITIALISING_NATIVE_AUTH_SERVICES = decode("");
    public static String ERROR_PERFORMING_INITIAL_COMPLEX_PING = decode("");
    public static String ERROR_PERFORMING_SIMPLE_PING = decode("");
    public static String ERROR_PERFORMING_SUBSEQUENT_COMPLEX_PING = decode("");
    public static String ERROR_READING_CUSTOM_MARSHALLED_IRECORDINFO = decode("");
    public static String ERROR_RELEASING_ALL_OBJ_REFS = decode("");
    public static String ERROR_RELEASING_BATCHED_OBJ_REFS = decode("");
    public static String ERROR_USING_INTROSPECTION_ON = decode("");
    public static String EXCEPTION_INVOKING_MEMBER = decode("");
    public static String EXCEPTION_RELEASING_NATIVE_OBJ_REF = decode("");
    public static String EXCEPTION_START_OXID_RESOLVER = decode("");
    public static String EXPECTED_ACCEPTANCE_BUT_GOT = decode("");
    public static String EXPECTED_ALTER_CONTEXT_RESP_BUT_GOT = decode("");
    public static String EXPECTED_ALTER_CONTEXT_RESP_BUT_GOT_WHEN_CHANGING_CONTEXT = decode("");
    public static String EXPECTED_BIND_BUT_GOT = decode("");
    public static String EXPECTED_BIND_ACK_BUT_GOT = decode("");
    public static String EXPECTED_BIND_ACK_BUT_RECEIVED_PDU = decode("");
    public static String EXPECTED_REQUEST_BUT_GOT = decode("");
    public static String EXPECTED_RESPONSE_BUT_GOT = decode("");
    public static String EXPECTED_RESULT_EQUAL_TO_ONE_BUT_GOT = decode("");
    public static String FAILED_TO_CONNECT_TO_HOST = decode("");
    public static String FAILED_TO_GET_DRAWING_SURFACE_INFO = decode("");
    public static String FAILED_TO_INITIALIZE_NATIVE_CODE_INVOCATION = decode("");
    public static String FAILED_TO_INITIALIZE_NATIVE_CODE_LIBRARY = decode("");
    public static String FAILED_TO_LOAD_NATIVE_AUTH_LIBRARY = decode("");
    public static String FAILED_TO_RELEASE = decode("");
    public static String FIELD_NOT_FOUND_IN_STRUCT_CLASS = decode("");
    public static String FIND_CONNECTION_POINT_FAILED_ON = decode("");
    public static String FORWARD_DECLARED_ALL_TYPES_DEFINED = decode("");
    public static String GET_NONEXISTENT_PORT_FROM_STRING_BINDING = decode("");
    public static String HOST_NAME_AND_PORT_NUMBER_MISSING = decode("");
    public static String HOST_UNRECOGNIZED = decode("");
    public static String ICONNECTION_POINT_CONTAINER_FIND_CONNECTION_POINT_FAILED = decode("");
    public static String ICONNECTION_POINT_CONTAINER_METHOD_NOT_IMPLEMENTED = decode("");
    public static String ICONNECTION_POINT_METHOD_NOT_IMPLEMENTED = decode("");
    public static String IDISPATCH_GET_IDS_OF_NAMES_NAMED_PARAMETERS_NOT_SUPPORTED = decode("");
    public static String IDISPATCH_GET_IDS_OF_NAMES_UNKNOWN_MEMBER = decode("");
    public static String IDISPATCH_INVOKE_ATTEMPT_ON_INVALID_MEMID = decode("");
    public static String IDISPATCH_INVOKE_ERROR_IN_RESPONSE = decode("");
    public static String IDISPATCH_INVOKE_FOR_AN_EVENT = decode("");
    public static String IDISPATCH_INVOKE_GOT_ATTEMPT_TO_INVOKE_MEMBER = decode("");
    public static String IDISPATCH_INVOKE_MEMBER_NOT_FOUND = decode("");
    public static String IDISPATCH_INVOKE_NO_MEMBER_WITH_ID = decode("");
    public static String IENUM_CONNECTION_POINTS_METHOD_NOT_IMPLEMENTED = decode("");
    public static String IF_JAVA_VER_1_4_PUT_JRE_BIN_ON_SYS_PATH = decode("");
    public static String IOXID_RESOLVER_METHOD_NOT_IMPLEMENTED = decode("");
    public static String IOXID_RESOLVER_NO_DUAL_STRING_ARRAY = decode("");
    public static String IREM_UNKNOWN_IID_NOT_SUPPORTED = decode("");
    public static String IREM_UNKNOWN_RECEIVED_ON_UNKNOWN_IPID = decode("");
    public static String IREM_UNKNOWN_REQUEST_RECEIVED_ON_UNKNOWN_IPID = decode("");
    public static String ISUPPORT_ERROR_INFO_METHOD_NOT_IMPLEMENTED = decode("");
    public static String ITYPE_INFO_METHOD_NOT_IMPLEMENTED = decode("");
    public static String INCOMPATIBLE_VERSIONS_FOR_DISPATCH = decode("");
    public static String INITIALIZE_FAILED = decode("");
}
