/*
 * Reads a native window handle for an AWT Canvas by calling an accessor reflectively on the
 * surface of the peer's drawing surface info, while that info is locked. The result is kept in a
 * field, so a failed lookup, or native mode being off, returns the last handle obtained, which is
 * zero before any success. Which accessor is called depends on two system property comparisons and
 * on Dispatch.alternatePath.
 */
package com.lantelio.jintegra;

import java.awt.Canvas;
import java.lang.reflect.Method;

import sun.awt.DrawingSurface;
import sun.awt.DrawingSurfaceInfo;

class CanvasWindowHandle implements WindowsHandleGettable {
  private long windowHandle;

  public long getHandleForCanvas(Canvas canvas) {
    // The peer is cast straight to sun.awt.DrawingSurface; a canvas with no peer yet fails on the
    // next line with a NullPointerException.
    DrawingSurface surface = (DrawingSurface) canvas.getPeer();
    DrawingSurfaceInfo info = surface.getDrawingSurfaceInfo();
    if (info == null)
      throw new RuntimeException(ErrorMessages.FAILED_TO_GET_DRAWING_SURFACE_INFO);

    if (Dispatch.checkNativeMode(true)) {
      try {
        info.lock();
        // the handle is read reflectively from the drawing surface
        if (System.getProperty(decodeString("")).equals(decodeString("")) || System.getProperty(decodeString(""))
            .equals(decodeString(""))) {
          Method method = info.getSurface().getClass().getMethod(decodeString(""), new Class[0]);
          Integer handle = (Integer) method.invoke(info.getSurface(), null);
          windowHandle = handle.longValue();

          // When set, the second call's result replaces the handle from the first.
          if (Dispatch.alternatePath) {
            method = info.getSurface().getClass().getMethod(decodeString(""), new Class[0]);
            handle = (Integer) method.invoke(info.getSurface(), null);
            windowHandle = handle.longValue();
          }
        } else {
          Method method = info.getSurface().getClass().getMethod(decodeString(""), new Class[0]);
          Integer handle = (Integer) method.invoke(info.getSurface(), null);
          windowHandle = handle.longValue();

        }
      } catch (Throwable e) {
        // on failure the previous handle is returned
      } finally {
        // Unlocking in finally releases the surface even when reflection throws.
        info.unlock();
      }
    }
    return windowHandle;
  }

  private static String decodeString(String x) {
    char[] chars = x.toCharArray();
    int len = chars.length;
    for (int i = 0; i < len; i++) {
      // Each char is XORed with one of five constants chosen by index mod 5, so applying this
      // twice gives back the input.
      chars[i] ^= i % 5 == 0 ? 16 : i % 5 == 1 ? 37 : i % 5 == 2 ? 114 : i % 5 == 3 ? 115 : 78;
    }
    return new String(chars);

  }
}
