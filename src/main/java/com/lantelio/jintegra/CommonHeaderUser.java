package com.lantelio.jintegra;

/**
 * Marker of the classes that may ask {@link InternalInstanciator} for the RPC header constants.
 */
interface CommonHeaderUser {
}
