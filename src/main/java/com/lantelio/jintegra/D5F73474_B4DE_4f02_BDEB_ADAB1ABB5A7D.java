package com.lantelio.jintegra;

/**
 * Marker of the classes that may ask {@link InternalInstanciator} for the RPC header constants.
 */
interface D5F73474_B4DE_4f02_BDEB_ADAB1ABB5A7D {
}
