/*
 * Returns the single shared CommonHeaderImpl. The caller argument is never read; its type alone
 * limits who can call.
 */
package com.lantelio.jintegra;

/**
 * Hands the RPC header constants to the classes that carry the marker interface.
 */
final class InternalInstanciator {

    private static final IRpcCommonHeader COMMON_HEADER = new CommonHeaderImpl();

    private InternalInstanciator() {
    }

    static Object getObj(CommonHeaderUser caller) {
        return COMMON_HEADER;
    }
}
