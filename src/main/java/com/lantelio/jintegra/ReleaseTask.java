/*
 * Carries one deferred reference release for a RemObjectExporter so that an executor can run it
 * later, as release() does when its executor path is taken. execute() lowers the exporter's local
 * counts with releaseRef, then queues the same count with addBatchedRef so that flushBatchedRefs
 * later sends it in one remote call.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.Executable;

class ReleaseTask
  implements Executable {

  private RemObjectExporter exporter;
  private Uuid ipid = null;
  private long clientId;
  private int count;
  /**
   * Shared by all tasks: once releaseAll sets it, every later execute returns without touching any
   * counts.
   */
  static boolean cancelled = false;

  static void setCancelled(boolean c) {
    cancelled = c;
  }

  ReleaseTask(RemObjectExporter exporter, Uuid ipid, long clientId, int count) {
    this.exporter = exporter;
    this.ipid = ipid;
    this.clientId = clientId;
    this.count = count;
  }

  public void execute() {
    try {
      synchronized (lockClass == null ? (lockClass = loadClass(decodeString(""))) : lockClass) {

        if (cancelled)
          return;
        exporter.releaseRef(ipid, clientId, count);
        exporter.addBatchedRef(ipid, clientId, count);
      }
    }
    catch (Exception e) {
      Log.logMessage(ErrorMessages.translate(ErrorMessages.RELEASER_GOT_EXCEPTION, e, ipid));
    }
  }

  static Class lockClass;

  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private static String decodeString(String s) {
    char[] chars = s.toCharArray();
    char k[] = new char[] {'i','s','h','<','o'};
    for (int i = 0, n = chars.length; i < n; ++i) chars[i] ^= k[i % k.length];
    return new String(chars);
  }

}
