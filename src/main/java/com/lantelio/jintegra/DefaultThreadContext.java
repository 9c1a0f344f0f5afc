/*
 * Process-wide singleton used as the shared context; get returns the same instance every time, so
 * contexts compare by identity.
 */
package com.lantelio.jintegra;

/**
 * The execution context of objects exported from a thread that has none of its own:
 * calls on all such objects share this one context.
 */
final class DefaultThreadContext
{
  private static final DefaultThreadContext instance = new DefaultThreadContext();

  private DefaultThreadContext()
  {
  }

  static Object get()
  {
    return instance;
  }
}
