/*
 * Declares the container calls as Java methods, each of which throws IOException or
 * AutomationException for callers to handle. create returns the new control, and newContainer
 * returns another container.
 */
package com.lantelio.ocxhost;

import com.lantelio.jintegra.AutomationException;

import java.io.IOException;

/**
 * The COM interface of the container object: creates a control in it, shows
 * it, places it, and opens a new container.
 */
public interface IContainer {
	Object create(String progID) throws IOException, AutomationException;

	void setVisible(boolean value) throws IOException, AutomationException;

	void move(int left, int top, int width, int height) throws IOException, AutomationException;

	IContainer newContainer() throws IOException, AutomationException;
}
