/*
 * A single lookup method that maps an index to a header constant.
 */
package com.lantelio.jintegra;

/**
 * Constants of the connection-oriented RPC common header (DCE C706 ch.12), looked up by index.
 */
interface IRpcCommonHeader {
    int getValue(int index);
}
