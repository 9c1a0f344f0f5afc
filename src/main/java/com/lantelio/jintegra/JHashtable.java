/*
 * Identity-keyed chained hash table. A key's bucket is System.identityHashCode with the sign bit
 * masked, modulo the table length, and the table starts with 101 buckets. All public operations
 * are synchronized on the table.
 */
package com.lantelio.jintegra;

import java.util.Enumeration;

/**
 * A hashtable keyed by object identity (== and System.identityHashCode), so that
 * exported objects are found even when their equals/hashCode say otherwise.
 * Callers also use it as the lock for the export state.
 */
final class JHashtable
{
  private HashEntry[] buckets = new HashEntry[101];
  private int count;

  synchronized Object get(Object key)
  {
    int hash = System.identityHashCode(key);
    for (HashEntry e = buckets[(hash & 0x7FFFFFFF) % buckets.length]; e != null; e = e.next)
      if (e.key == key)
        return e.value;
    return null;
  }

  synchronized Object put(Object key, Object value)
  {
    int hash = System.identityHashCode(key);
    int index = (hash & 0x7FFFFFFF) % buckets.length;
    for (HashEntry e = buckets[index]; e != null; e = e.next)
      if (e.key == key)
      {
        Object old = e.value;
        e.value = value;
        return old;
      }

    // Growth is checked before a new key is added: 101 * 3 / 4 = 75, so the 76th key grows the
    // table to 203 buckets and the index is recomputed.
    if (count >= buckets.length * 3 / 4)
    {
      rehash();
      index = (hash & 0x7FFFFFFF) % buckets.length;
    }
    // New entries go at the head of their chain; replacing the value of an existing key above
    // leaves count unchanged.
    buckets[index] = new HashEntry(hash, key, value, buckets[index]);
    count++;
    return null;
  }

  synchronized Object remove(Object key)
  {
    int hash = System.identityHashCode(key);
    int index = (hash & 0x7FFFFFFF) % buckets.length;
    for (HashEntry e = buckets[index], prev = null; e != null; prev = e, e = e.next)
      if (e.key == key)
      {
        if (prev == null)
          buckets[index] = e.next;
        else
          prev.next = e.next;
        count--;
        return e.value;
      }
    return null;
  }

  /** The values; removals while enumerating do not disturb the enumeration. */
  synchronized Enumeration elements()
  {
    return new BucketEnumerator(buckets, false);
  }

  private void rehash()
  {
    HashEntry[] old = buckets;
    // Entries are copied rather than relinked and the old array is left intact, so an enumeration
    // over it is unaffected by growth.
    HashEntry[] grown = new HashEntry[old.length * 2 + 1];
    for (int i = 0; i < old.length; i++)
      for (HashEntry e = old[i]; e != null; e = e.next)
      {
        int index = (e.hash & 0x7FFFFFFF) % grown.length;
        grown[index] = new HashEntry(e.hash, e.key, e.value, grown[index]);
      }
    buckets = grown;
  }
}
