/*
 * Each implementation answers canHandle for a collection and serves the VB-style calls on it;
 * those calls all report failure as the checked AutomationException, and the enumerator method
 * keeps the VB name _NewEnum.
 */
package com.lantelio.jintegra;

import java.util.Enumeration;

/**
 * A Java collection seen as a VB collection (Item, Add, Count, _NewEnum, Remove).
 * {@link _CollectionProxy#findCollectionable} picks the implementation that can handle an object.
 */
interface Collectionable
{
  Object item(Object key) throws AutomationException;

  void add(Object element, Object key, Object before, Object after) throws AutomationException;

  int count() throws AutomationException;

  Enumeration _NewEnum() throws AutomationException;

  void remove(Object element) throws AutomationException;

  /** Takes the collection and returns true if this implementation can serve it. */
  boolean canHandle(Object collection);
}
