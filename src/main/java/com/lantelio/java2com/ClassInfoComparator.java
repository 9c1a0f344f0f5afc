/*
 * Compares TypeWrapper elements by the full name of their wrappedClass; any other element type
 * throws ClassCastException.
 */
package com.lantelio.java2com;

import java.util.Comparator;

/**
 * Orders the analysed classes of a ClassPropertyDialog by class name.
 */
class ClassInfoComparator implements Comparator {

  public int compare(Object a, Object b) {
    return ((TypeWrapper)a).wrappedClass.getName().compareTo(((TypeWrapper)b).wrappedClass.getName());
  }
}
