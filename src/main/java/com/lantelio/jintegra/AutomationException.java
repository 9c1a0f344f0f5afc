/*
 * A checked IOException that carries a 32-bit HRESULT; its message is the description when one is
 * given, otherwise the code in hex.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * A COM error: an HRESULT with the source and description that
 * IDispatch::Invoke's EXCEPINFO (or an error object) carries.
 */
public class AutomationException extends IOException
{
	long code;
	String source;
	String description;

	public AutomationException(long hresult)
	{
		this(hresult, null);
	}

	public AutomationException(long hresult, String description)
	{
		super(description != null ? description : "0x" + Long.toHexString(hresult & 0xFFFFFFFFL));
		// The mask keeps the low 32 bits as an unsigned value, so the int -2147024891 becomes
		// 0x80070005, which is 2147942405.
		this.code = hresult & 0xFFFFFFFFL;
		this.description = description;
	}

	/** The HRESULT. */
	public long getCode()
	{
		return code;
	}

	public String getDescription()
	{
		return description;
	}

	public String getSource()
	{
		return source;
	}

	/** A new exception with the same code, source and description (thrown on from another thread). */
	static AutomationException copy(AutomationException ae)
	{
		AutomationException copy = new AutomationException(ae.code, ae.description);
		// No constructor sets source, so it is copied on its own.
		copy.source = ae.source;
		return copy;
	}
}
