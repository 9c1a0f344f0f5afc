/*
 * Adapter that exposes a ListIterator through the Enumeration interface by forwarding to hasNext
 * and next. It only moves forward and never calls previous.
 */
package com.lantelio.jintegra;

import java.util.Enumeration;
import java.util.ListIterator;

/**
 * A ListIterator seen as an Enumeration.
 */
final class ListIteratorAdapter implements Enumeration
{
  private final ListIterator iterator;

  ListIteratorAdapter(ListIterator iterator)
  {
    this.iterator = iterator;
  }

  public boolean hasMoreElements()
  {
    return iterator.hasNext();
  }

  public Object nextElement()
  {
    return iterator.next();
  }
}
