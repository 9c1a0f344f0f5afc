package com.lantelio.java2com;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class ContextClassLoaders {

  static Class threadClass;
  static Class classLoaderClass;

  private static Method getContextClassLoaderMethod;
  private static Method setContextClassLoaderMethod;

  static {
    try {
      threadClass = (threadClass != null) ? threadClass : loadClass(xorString(""));
      getContextClassLoaderMethod = threadClass.getMethod(xorString("")); //$NON-NLS-1$
      Class[] setCtxParamTypes = {
          classLoaderClass != null ? classLoaderClass : (classLoaderClass = loadClass(xorString("")))  //$NON-NLS-1$
      };
      threadClass = (threadClass != null) ? threadClass : loadClass(xorString("")); //$NON-NLS-1$
      setContextClassLoaderMethod = threadClass.getMethod(xorString(""), setCtxParamTypes); //$NON-NLS-1$
    } catch (Exception e) {
      // Ignore; the methods stay unavailable.
    }
  }

  /**
   * Sets the context classloader for the Thread.currentThread() via reflection, if operation is
   * supported by the current environment. The function is a no-op for the environments that do not
   * provide the ability to set the context classloader.
   *
   * @param classLoader the ClassLoader to be set as the context ClassLoader.
   */
  public static void setContextClassLoader(ClassLoader classLoader) {
    if (setContextClassLoaderMethod == null) {
      return;
    }
    try {
      Object[] args = {
        classLoader
      };
      Thread currentThread = Thread.currentThread();
      setContextClassLoaderMethod.invoke(currentThread, args);
    } catch (IllegalAccessException e) {
      // Ignore. Should not normally occur...
    } catch (InvocationTargetException e) {
      // Ignore. Should not normally occur...
    }
  }

  /**
   * Gets the context class loader for the Thread.currentThread() via reflection, if operation is
   * supported by the current environment. The function is a no-op for the environments that do not
   * provide the ability to get the context classloader and returns null in that case.
   *
   * @return the current threads context ClassLoader.
   */
  public static ClassLoader getContextClassLoader() {
    if (getContextClassLoaderMethod == null) {
      return null;
    }
    try {
      Thread currentThread = Thread.currentThread();
      return (ClassLoader) getContextClassLoaderMethod.invoke(currentThread);
    } catch (IllegalAccessException e) {
      // Ignore. Should not normally occur...
    } catch (InvocationTargetException e) {
      // Ignore. Should not normally occur...
    }
    return null;
  }

  /**
   * Checks if the capability for getting/setting the context classloader is supported in the
   * current environment.
   *
   * @return true, if the capability for getting/setting the context classloader is supported in the
   *         current environment.
   */
  public static boolean isContextLoaderAvailable() {
    return getContextClassLoaderMethod != null && setContextClassLoaderMethod != null;
  }

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  // Decodes obfuscated strings
  private static String xorString(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0, len = chars.length; i < len; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 40;
          break;
        case 1:
          key = 18;
          break;
        case 2:
          key = 88;
          break;
        case 3:
          key = 41;
          break;
        default:
          key = 1;
          break;
      }
      chars[i] ^= key;
    }
    return new String(chars);
  }
}
