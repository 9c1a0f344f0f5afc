/*
 * Wraps an int count so that it can be changed in place while stored in a table; increment and
 * decrement add or subtract any amount.
 */
package com.lantelio.jintegra;

/**
 * A mutable reference count, kept in hashtables by interface and object.
 */
final class RefCount
{
  int count;

  RefCount(int count)
  {
    this.count = count;
  }

  void increment(int n)
  {
    count += n;
  }

  void decrement(int n)
  {
    count -= n;
  }
}
