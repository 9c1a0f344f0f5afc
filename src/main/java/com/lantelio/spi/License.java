/*
 * Declares a licence check that takes whether it is required and two text buffers.
 */
package com.lantelio.spi;

/** A product licence. */
public interface License {
	boolean check(boolean required, StringBuffer message, StringBuffer details);
}
