package com.lantelio.java2com;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Choice;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The dialog used to display the mappings between java class
 * names and methods/properties to COM method/property names.
 */
class NameMappingDialog extends Dialog implements ItemListener, ActionListener, TextListener {
  // A hashtable keyed on classes and mapping to the ClassInfos describing them...
  private Hashtable classInfos;
  // A hashtable of mappings between java/COM names.  Keyed by the java name...
  private Hashtable nameMappings;
  
  // The choice which lists all classes to be mapped...
  private Choice classChoice  = new Choice();
  // The choice which lists all members (methods and fields) of the currently selected class...
  private Choice memberChoice = new Choice();
  // The text field for a member name, used when no class is selected...
  private TextField memberNameField = new TextField();

  // Used to switch between the member name text field and the members choice...
  Panel cardPanel = new Panel();

  // The COM name to use for the selected item...
  private TextField comNameField = new TextField();
  // The list box displaying existing mappings...
  private List changesList = new List(15);
  // Buttons addClass/addMember/removeSelected/close/cancel
  private Button addClassButton = new Button(Messages.ADD_CLASS_NAME_MAP);
  private Button addMemberButton = new Button(Messages.ADD_MEMBER_NAME_MAP);
  private Button removeButton = new Button(Messages.REMOVE_SELECTED);
  private Button closeButton = new Button(Messages.CLOSE);
  private Button cancelButton = new Button(Messages.CANCEL);

  // The vector of members (methods/fields) of the selected class.  Contains both java.lang.reflect.Method(s) 
  // and java.lang.reflect.Field(s), in the same order as the member choice.
  private Vector members;

  /*
   * Constructor used to create the mapping tool with existing mappings...
   */
  NameMappingDialog(Frame owner, Hashtable classInfos, Hashtable nameMappings) {
    super(owner, true);
    setTitle(Messages.NAMES_DIALOG_TITLE);

    this.classInfos = classInfos;
    this.nameMappings = nameMappings;

    // A grid bag utility constraint...
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.fill = GridBagConstraints.BOTH;
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    constraints.weightx = 1;

    // Use a 1 column GBC layout...
    GridBagLayout gbclayout = new GridBagLayout();
    this.setLayout(gbclayout);

    // A panel containing Java class selection...
    Panel jp = new Panel(new BorderLayout());
    jp.add(new Label(Messages.JAVA_CLASS_INTERFACE), decodeString(""));
    jp.add(classChoice, decodeString(""));
    gbclayout.setConstraints(jp, constraints);
    add(jp);

    // A panel containing the Java member selection...
    jp = new Panel(new BorderLayout());
    jp.add(new Label(Messages.MEMBER), decodeString(""));
    cardPanel.setLayout(new CardLayout());
    cardPanel.add(decodeString(""), memberNameField);
    cardPanel.add(decodeString(""), memberChoice);
    jp.add(cardPanel, decodeString(""));
    gbclayout.setConstraints(jp, constraints);
    this.add(jp);

    // A panel displaying the COM name for the selected member...
    jp = new Panel(new BorderLayout());
    jp.add(new Label(Messages.COM_NAME), decodeString(""));
    jp.add(comNameField, decodeString(""));
    gbclayout.setConstraints(jp, constraints);
    add(jp);
    
    // A panel containing convenience butons for adding a mapping
    jp = new Panel(new FlowLayout());
    jp.add(addClassButton);
    jp.add(addMemberButton);
    gbclayout.setConstraints(jp, constraints);
    add(jp);

    // A label for the changes list...
    Label changesLabel = new Label(Messages.EXISTING_NAME_CHANGES);
    gbclayout.setConstraints(changesLabel, constraints);
    add(changesLabel);

    // The changes list...
    gbclayout.setConstraints(changesList, constraints);
    add(changesList);

    // A panel containing the remove, close and cancel buttons...
    jp = new Panel(new FlowLayout());
    jp.add(removeButton);
    jp.add(closeButton);
    jp.add(cancelButton);
    gbclayout.setConstraints(jp, constraints);
    add(jp);

    // iniiialize the class choice from the class infos...
    classChoice.add("");
    for(Enumeration en = classInfos.keys(); en.hasMoreElements(); ) {
      Class clazz = (Class)en.nextElement();
      addSortedClass(clazz.getName());
    }

    for(Enumeration en = nameMappings.keys(); en.hasMoreElements(); ) {
      String key = en.nextElement()+"";
      String keyOut;

      // Keys without a space get a prefix in the displayed list...
      if(key.indexOf(" ") == -1)
        keyOut = decodeString("") + key;
      else
        keyOut = key;
        
      addChange(keyOut + decodeString("") + nameMappings.get(key)+ "");
    }

    // configure...
    classChoice.addItemListener(this);
    memberChoice.addItemListener(this);
    changesList.addItemListener(this);
    addClassButton.addActionListener(this);
    addMemberButton.addActionListener(this);
    removeButton.addActionListener(this);
    closeButton.addActionListener(this);
    cancelButton.addActionListener(this);
    comNameField.addTextListener(this);
    memberNameField.addTextListener(this);
    addClassButton.setEnabled(false);
    addMemberButton.setEnabled(false);
    removeButton.setEnabled(false);

    pack();
  }

  /*
   * Text callback from the com name and member name fields indicating that a name change
   * might have occured, and possibly signaling that one of the add buttons
   * has to be disabled (in the event that the COM specification becomes invalid)...
   */
  public void textValueChanged(TextEvent te) {
    boolean acceptableCOM = isComNameValid();
    if(classChoice.getSelectedItem().equals("")) {
      addClassButton.setEnabled(false);
      addMemberButton.setEnabled(isMemberNameValid() && acceptableCOM);
    } else {
      addClassButton.setEnabled(acceptableCOM);
      addMemberButton.setEnabled(acceptableCOM && memberChoice.getSelectedIndex() != -1);
    }
  }

  /*
   * Test the method member name field for validity
   */
  private boolean isMemberNameValid() {
    char[] chars = memberNameField.getText().trim().toCharArray();
    boolean valid = chars.length != 0;
    for(int i = 0; i < chars.length; i++) {
      if(!Character.isJavaIdentifierPart(chars[i])) {
        valid = false;
        break;
      }
    }
    return valid;
  }
  
  /*
   * a little utility to see if the COM spec is valid..
   */
  private boolean isComNameValid() {
    char[] chars = comNameField.getText().trim().toCharArray();
    boolean valid = true;
    for(int i = 0; i < chars.length; i++) {
      if(!Character.isJavaIdentifierPart(chars[i])) {
        valid = false;
        break;
      }
    }
    return valid;
  }

  /*
   * Adds a java class name to the choice box in alpha order...
   */
  void addSortedClass(String name) {
    // select reasonable place to insert:
    for(int i = 0, n = classChoice.getItemCount(); i < n; i++) {
      if(name.compareTo(classChoice.getItem(i)) < 0) {
        classChoice.insert(name, i);
        return;
      }
    }
    classChoice.add(name);
  }

  /*
   * Adds a change to the change list
   */
  int addChange(String change) {
    // select reasonable place to insert:
    for(int i = 0, n = changesList.getItemCount(); i < n; i++) {
      if(change.compareTo(changesList.getItem(i)) < 0) {
        changesList.addItem(change, i);
        return i;
      }
    }
    changesList.add(change);
    return changesList.getItemCount() - 1;
  }

  public void actionPerformed(ActionEvent ae) {
    // do close button processing...
    if(ae.getSource() == closeButton) {
      nameMappings.clear();
      String items[] =  changesList.getItems();
      for(int i = 0; i < items.length; i++) {
        String key = items[i].substring(0, items[i].indexOf(decodeString("")));

        // Remove the two-character display prefix from keys that carry it...
        if(key.startsWith(decodeString("")))
          key = key.substring(2);

        String tail = items[i].substring(items[i].indexOf(decodeString("")) + 3);
        String comNameOut = tail.substring(0, tail.length() - 1);
        nameMappings.put(key, comNameOut);
      }
      this.dispose();
      return;
    }

    // do cancel button processing...
    if(ae.getSource() == cancelButton) {
      this.dispose();
      return;
    }

    // do add class processing...
    if(ae.getSource() == addClassButton) {
      String selitem = classChoice.getSelectedItem();
      try {
        // normalize the class name through the class loader...
        selitem = GenNetClassLoader.getClassForName(selitem) + "";

        // See if the current item name has already been mapped.  if so, replace the current
        // mapping...
        String names[] = changesList.getItems();
        for(int i = 0; i < names.length; i++) {
          if(names[i].startsWith(selitem + decodeString(""))) {
            changesList.remove(i);
            break;
          }
        }
        // add the new mapping...
        int ndx = addChange(selitem + decodeString("") + comNameField.getText().trim() + "");
        changesList.select(ndx);
        removeButton.setEnabled(true);
        return;
      } catch(ClassNotFoundException ex) {
        return;
      }
    }

    // handle add member button...
    if(ae.getSource() == addMemberButton) {
      // get member name...
      String memberName;
      String selitem = classChoice.getSelectedItem();
      if(selitem.equals(""))
        memberName = decodeString("") + memberNameField.getText();
      else
        memberName = members.elementAt(memberChoice.getSelectedIndex()) + "";

      // append the separator...
      memberName = memberName + decodeString("");
      
      // See if the current item name has already been mapped.  if so, replace the current
      // mapping...
      String names[] = changesList.getItems();
      for(int i = 0; i < names.length; i++) {
        if(names[i].startsWith(memberName)) {
          changesList.remove(i);
          break;
        }
      }
      // add the new mapping...
      int ndx = addChange(memberName + "" + comNameField.getText().trim() + "");
      changesList.select(ndx);
      removeButton.setEnabled(true);
      return;
    }

    // handle remove member button...
    if(ae.getSource() == removeButton) {
      int ndx = changesList.getSelectedIndex();
      changesList.remove(ndx);
      if(ndx >= changesList.getItemCount())
        ndx = changesList.getItemCount() - 1;
        
      if(ndx >= 0)
        changesList.select(ndx);
      else
        removeButton.setEnabled(false);
      return;
    }
  }

  /*
   * Processes selection changes in any of the three list components
   */
  public void itemStateChanged(ItemEvent te) {
    // handle selection in the class dropbox
    if(te.getSource() == classChoice) {
      comNameField.setText("");

      // clear the combo of member names...
      memberChoice.removeAll();
      members = null;
      String className = classChoice.getSelectedItem();

      if(className.equals("")) {
        ((CardLayout)cardPanel.getLayout()).show(cardPanel, decodeString(""));
        addClassButton.setEnabled(false);
        return;
      } else {
        addClassButton.setEnabled(true);
        ((CardLayout)cardPanel.getLayout()).show(cardPanel, decodeString(""));
      }

      try {
        TypeWrapper classInfo = (TypeWrapper) classInfos.get(GenNetClassLoader.getClassForName(className));

        // Build list of method references...
        Vector meths = classInfo.getMethods();
        members = new Vector();
        for (Enumeration en = meths.elements(); en.hasMoreElements();) {
          Method meth = (Method) en.nextElement();

          // Append a part of the method's string form to its name for display...
          String ident = meth + "";
          ident = ident.substring(ident.indexOf(""));
          ident = ident.substring(0, ident.indexOf("") + 1);
          memberChoice.add(meth.getName()+ident);
          members.addElement(meth);
        }
        
        // Build list of field references...
        Vector fields = classInfo.getFields();
        for (Enumeration en = fields.elements(); en.hasMoreElements();) {
          Field field = (Field) en.nextElement();
          memberChoice.add(field.getName());
          members.addElement(field);
        }
      }  catch (ClassNotFoundException ex) {
      }
      addClassButton.setEnabled(true);
    } else if (te.getSource() == memberChoice) {
      // Clear the name edit...
      comNameField.setText("");
    } else if (te.getSource() == changesList) {
      // Only enable remove...
      removeButton.setEnabled(te.getStateChange() == ItemEvent.SELECTED);
    }
  }

  /**
  ** @param s a String encoded with decodeString()
  ** @returns the decoded String
  **/
  private static String decodeString(String s) {
      char[] chars = s.toCharArray();
      int len = chars.length;
      for (int i = 0; i < len; i++) {
          int key;
          switch (i % 5) {
              case 0: key = 116; break;
              case 1: key = 39; break;
              case 2: key = 116; break;
              case 3: key = 42; break;
              default: key = 24; break;
          }
          chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars);
  }

} // class NameMappingDialog
