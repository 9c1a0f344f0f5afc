package com.lantelio.jintegra;

/**
 * The root object of this JVM, which the moniker printed by {@link GetJvmMoniker} points to.
 * Its OID is fixed, so that a moniker can be made by a separate run that knows only the
 * host and port of this JVM.
 */
final class Jvm
{
  /** The OID of the root object in OBJREFs to this JVM. */
  static long objectId = 1L;
}
