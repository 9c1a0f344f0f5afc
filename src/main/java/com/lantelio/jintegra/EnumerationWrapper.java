/*
 * Pure delegate: hasMoreElements and nextElement forward unchanged to the Enumeration fixed at
 * construction.
 */
package com.lantelio.jintegra;

import java.util.Enumeration;

/**
 * An Enumeration handed to COM as an enumerator object (IEnumVARIANT).
 */
final class EnumerationWrapper implements Enumeration
{
  private final Enumeration enumeration;

  EnumerationWrapper(Enumeration enumeration)
  {
    this.enumeration = enumeration;
  }

  public boolean hasMoreElements()
  {
    return enumeration.hasMoreElements();
  }

  public Object nextElement()
  {
    return enumeration.nextElement();
  }
}
