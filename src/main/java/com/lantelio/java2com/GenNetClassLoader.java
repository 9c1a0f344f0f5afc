/*
 * Holds one static loader. Until createClassLoader runs, getClassForName uses plain Class.forName.
 * After that, every lookup initialises the class through a URLClassLoader over the given entries,
 * whose parent is this class's loader, so a class that loader can already see is taken from there
 * first. A later createClassLoader call replaces the loader.
 */
package com.lantelio.java2com;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads the classes the tool analyses: as Class.forName does until a loader over the extra
 * class path entries of a settings file is made; from then on through that loader, which also
 * becomes the thread's context class loader.
 */
class GenNetClassLoader {

  private static ClassLoader loader;

  static Class getClassForName(String name) throws ClassNotFoundException {
    if (loader == null) {
      return Class.forName(name);
    }
    return Class.forName(name, true, loader);
  }

  static void createClassLoader(String[] classpathEntries) throws MalformedURLException {
    URL[] urls = new URL[classpathEntries.length];
    for (int i = 0; i < urls.length; i++) {
      // File.toURI adds a trailing slash for an existing directory, which URLClassLoader needs
      // before it reads the entry as a directory.
      urls[i] = new File(classpathEntries[i]).toURI().toURL();
    }
    loader = new URLClassLoader(urls, GenNetClassLoader.class.getClassLoader());
    ContextClassLoaders.setContextClassLoader(loader);
  }
}
