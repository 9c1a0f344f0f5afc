package com.lantelio.jintegra;

/**
 * Hands the RPC header constants to the classes that carry the marker interface.
 */
final class InternalInstanciator {

    private static final IRpcCommonHeader COMMON_HEADER = new CommonHeaderImpl();

    private InternalInstanciator() {
    }

    static Object getObj(D5F73474_B4DE_4f02_BDEB_ADAB1ABB5A7D caller) {
        return COMMON_HEADER;
    }
}
