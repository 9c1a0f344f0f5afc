/*
 * Builds an AWT form whose fields feed the static Main calls, and one action handler that routes
 * all three buttons. Names and Generate both re-read the class list and pass the same nameMappings
 * table, so names edited in the dialog apply to the next generation. Failures on either path are
 * caught and shown in the status field.
 */
package com.lantelio.java2com;

import java.awt.Button;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * The main screen: the Java classes (or a jar) to wrap, the output directory and the name of
 * the type library. Generate writes the IDL and the wrappers, Names edits the name mappings in
 * a ClassPropertyDialog, and the licence button shows the LicenseDialog. Main reports progress
 * into the status field.
 */
class MainDialog extends Frame implements ActionListener {

  // The name mappings, rewritten in place by the names dialog...
  Hashtable nameMappings = new Hashtable();

  TextField classesField = new TextField(40);
  TextField outputDirectoryField = new TextField(40);
  TextField libraryNameField = new TextField(40);
  TextField statusField = new TextField(40);

  Button generateButton = new Button(Messages.GENERATE);
  Button namesButton = new Button(Messages.NAMES);
  Button licenseButton = new Button(Messages.LICENSE_INFORMATION);

  MainDialog() {
    super(Messages.MAIN_DIALOG_TITLE);

    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.fill = GridBagConstraints.BOTH;
    // REMAINDER ends the row after each field, so each label, added with default constraints,
    // shares a row with the field after it; weightx 1 lets the fields widen with the frame.
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    constraints.weightx = 1;
    setLayout(layout);

    add(new Label(Messages.JAVA_CLASSES_AND_INTERFACES));
    add(classesField, constraints);
    add(new Label(Messages.OUTPUT_DIRECTORY));
    add(outputDirectoryField, constraints);
    add(new Label(Messages.NAME_OF_GENERATED_IDL_FILE));
    add(libraryNameField, constraints);

    Panel buttonPanel = new Panel();
    buttonPanel.add(generateButton);
    buttonPanel.add(namesButton);
    buttonPanel.add(licenseButton);
    add(buttonPanel, constraints);

    statusField.setEditable(false);
    add(statusField, constraints);

    generateButton.addActionListener(this);
    namesButton.addActionListener(this);
    licenseButton.addActionListener(this);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        dispose();
      }
    });
    pack();
  }

  public void actionPerformed(ActionEvent event) {
    if (event.getSource() == licenseButton) {
      // Handled before anything else is read, so the licence dialog opens whatever the fields
      // hold.
      new LicenseDialog().show();
      return;
    }

    String libraryName = libraryNameField.getText().trim();
    try {
      if (event.getSource() == namesButton) {
        // Names skips the one-word check below, so the classes are analysed and the editor opens
        // even when the library name is empty.
        editNames(Main.analyzeClasses(classesField.getText(), statusField, libraryName, nameMappings));
        return;
      }

      // the type library name must be one word...
      int words = new StringTokenizer(libraryName).countTokens();
      if (words != 1) {
        statusField.setText(words == 0 ? Messages.TYPE_LIBRARY_NAME_NOT_SPECIFIED : Messages.TYPE_LIBRARY_NAME_NO_WHITESPACE);
        return;
      }
      // The output directory is trimmed, but the class list goes to Main as typed.
      Main.writeTypeLibrary(outputDirectoryField.getText().trim(), classesField.getText(), libraryName, statusField, nameMappings);
    } catch (Exception e) {
      // Any failure from analysis, generation or the names dialog ends up here: the message goes
      // to the status field and the trace to standard error.
      statusField.setText(Messages.translate(Messages.UNEXPECTED_EXCEPTION, e));
      e.printStackTrace();
    }
  }

  /**
   * Shows the modal dialog that edits the name mappings of the analysed classes.
   */
  void editNames(Hashtable classInfos) {
    new ClassPropertyDialog(this, classInfos, nameMappings).setVisible(true);
  }

  public static void main(String[] args) {
    new MainDialog().setVisible(true);
  }
}
