/*
 * Keeps the dialog it is given and disposes of it when the window's close box is used, with no
 * other handling.
 */
package com.lantelio.java2com;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Closing the ClassPropertyDialog's window disposes of it, as Cancel does.
 */
class ClassPropertyWindowListener extends WindowAdapter {

  private ClassPropertyDialog dialog;

  ClassPropertyWindowListener(ClassPropertyDialog dialog) {
    this.dialog = dialog;
  }

  public void windowClosing(WindowEvent e) {
    dialog.dispose();
  }
}
