/*
 * Builds a modal dialog that shows each class info, sorted by ClassInfoComparator, in a
 * ClassPropertyPanel and lets the user commit or discard its name mappings. The constructor places
 * the panel above a status row holding a message label and the Cancel and OK buttons. It then
 * feeds every sorted TypeWrapper to the panel. The dialog and the panel share the message label
 * and the caller's mappings table, and only OK writes to that table.
 */
package com.lantelio.java2com;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The class property dialog which displays associated java class properties ans suitable COM representations.
 */
class ClassPropertyDialog extends Dialog implements ActionListener {

  // The map that receives the name mappings when OK is pressed.
  private Hashtable mappings;
  
  // Buttons...
  private JButton okButton = new JButton(decodeString(""));
  private JButton cancelButton = new JButton(Messages.CANCEL);

  // Internals...
  ClassPropertyPanel propertyPanel;
  JLabel messageLabel = null;
  ImageIcon infoIcon;

  /**
   * Constructor...
   */
  ClassPropertyDialog(Frame owner, Hashtable classInfos, Hashtable mappings) {
    // Passing true makes the dialog modal, so it blocks input to the owner frame until it is
    // disposed.
    super(owner, true);
    this.setTitle(decodeString(""));
    this.mappings = mappings;

    this.setLayout(new BorderLayout());

    // The actual propety panel...
    JPanel panel = new JPanel();
    panel.setBorder(BorderFactory.createTitledBorder(decodeString("")));
    messageLabel = new JLabel("", null, JLabel.LEFT);
    messageLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
    messageLabel.setFont(new Font(decodeString(""), Font.BOLD, 10));
    // The panel gets the same label the dialog uses, so status text can come from either side.
    propertyPanel = new ClassPropertyPanel(mappings, messageLabel);
    panel.setLayout(new BorderLayout());
    panel.add(propertyPanel, decodeString(""));

    add(panel, decodeString(""));

    okButton.addActionListener(this);
    cancelButton.addActionListener(this);

    panel = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.weightx = 1;
    gbc.weighty = 0;
    gbc.gridx = 0;
    gbc.insets = new Insets(2, 2, 2, 2);
    gbc.fill = GridBagConstraints.BOTH;
    gbc.insets = new Insets(2, 10, 2, 2);
    panel.add(messageLabel, gbc);
    gbc.gridx = 1;
    gbc.weightx = 0;
    gbc.insets = new Insets(2, 2, 2, 2);
    gbc.anchor = GridBagConstraints.EAST;
    panel.add(cancelButton, gbc);
    gbc.gridx = 2;
    panel.add(okButton, gbc);

    this.add(panel, decodeString(""));

    this.setSize(600, 400);

    // The values are copied into a Vector so they can be sorted without touching the caller's
    // hashtable.
    Vector sortedClasses = new Vector(classInfos.values());
    Collections.sort(sortedClasses, new ClassInfoComparator());
    for (int i = 0; i < sortedClasses.size(); i++)
      propertyPanel.addClass((TypeWrapper) sortedClasses.get(i));
    this.addWindowListener(new ClassPropertyWindowListener(this));
  }

  public void displayMessage(String msg) {
    messageLabel.setText(msg);
    // infoIcon is set by the instance initializer, which runs after super() and before the
    // constructor body, so it is ready by the time any message is shown.
    messageLabel.setIcon(infoIcon);
  }

  public void clearMessage() {
    messageLabel.setText("");
    messageLabel.setIcon(null);
  }

  public void actionPerformed(ActionEvent ae) {
    // Ok...
    if (ae.getSource() == okButton) {
      // commit changes...
      mappings.clear();
      mappings.putAll(propertyPanel.getNameMappings());
      this.dispose();
      return;
    }

    // Cancel...
    if (ae.getSource() == cancelButton) {
      this.dispose();
      return;
    }
  }
   
  // Deal with resource handling issues...
  static Class resourceClass;
  
  static Class classForName(String name) {
    try {
      return Class.forName(name);
      
    } catch (ClassNotFoundException ex) {
      // The checked exception is rethrown as an Error, so classForName can be called inside the
      // initializer expression without a try block.
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
  /**
  ** @param s a String encoded with decodeString()
  ** @returns the decoded String
  **/
  private static String decodeString(String s) {
      char[] chars = s.toCharArray();
      int len = chars.length;
      // Each char is XORed with a key picked by its index mod 5; for example, index 7 gives 7 % 5
      // = 2 and key 17. Running the result through again restores the input.
      for (int i = 0; i < len; i++) {
          int key;
          switch (i % 5) {
              case 0: key = 27; break;
              case 1: key = 103; break;
              case 2: key = 17; break;
              case 3: key = 56; break;
              default: key = 67; break;
          }
          chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars);
  }
  {
    // The resource class is looked up once and cached...
    infoIcon = new ImageIcon((resourceClass == null
        ? (resourceClass = classForName(decodeString(""))) : resourceClass)
        .getResource(decodeString("")));
  }
} // class ClassPropertyDialog
