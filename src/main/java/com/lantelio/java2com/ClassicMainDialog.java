/*
 * Reuses all of MainDialog and overrides only editNames, so Names opens a NameMappingDialog over
 * the same nameMappings table.
 */
package com.lantelio.java2com;

import java.util.Hashtable;

/**
 * The classic main screen: the main screen with the plain AWT NameMappingDialog for the names.
 */
class ClassicMainDialog extends MainDialog {

  void editNames(Hashtable classInfos) {
    new NameMappingDialog(this, classInfos, nameMappings).setVisible(true);
  }

  public static void main(String[] args) {
    new ClassicMainDialog().setVisible(true);
  }
}
