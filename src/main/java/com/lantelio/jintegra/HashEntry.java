/*
 * Chain node: the identity hash is stored so rehashing need not recompute it, and next links the
 * bucket's entries.
 */
package com.lantelio.jintegra;

/**
 * One entry of a {@link JHashtable} bucket chain.
 */
final class HashEntry
{
  int hash;
  Object key;
  Object value;
  HashEntry next;

  HashEntry(int hash, Object key, Object value, HashEntry next)
  {
    this.hash = hash;
    this.key = key;
    this.value = value;
    this.next = next;
  }
}
