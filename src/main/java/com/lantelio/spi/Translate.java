/*
 * Single-method hook that takes a field name and its text and returns a String for it.
 */
package com.lantelio.spi;

/** Translates the text of a message field. */
public interface Translate {
	String textOf(String field, String text);
}
