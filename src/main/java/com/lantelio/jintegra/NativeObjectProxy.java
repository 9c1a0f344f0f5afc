/*
 * Gathers static entry points for the native side of the bridge; as shown they do no work,
 * returning null for a proxy and 0 for a thunk and ignoring a licensed class, and the private
 * constructor keeps the class from being instantiated.
 */
package com.lantelio.jintegra;

/**
 * Plain stand-in for the native (Windows DLL) side of the bridge. Native mode is never on
 * here (Dispatch.isNativeMode() is false), so these are not reached in running: there is no
 * native proxy, no thunk, and licensed classes need no passing on.
 */
final class NativeObjectProxy
{
  private NativeObjectProxy()
  {
  }

  /** The native proxy of an object: none without the native library. */
  static ObjectProxy proxyFor(Object object)
  {
    return null;
  }

  /** The native thunk that exports an object under an IID: 0 (none) without the native library. */
  static long thunkFor(Object object, String iid)
  {
    return 0;
  }

  /** Passes a licensed class on to the native library: nothing to do without it. */
  static void registerLicensedClass(Class licensedClass)
  {
  }
}
