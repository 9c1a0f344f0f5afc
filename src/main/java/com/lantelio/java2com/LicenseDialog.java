/*
 * Collects a company name, contact email and 32-hex-digit license code in an AWT window. It
 * accepts them only when the first 16 bytes of a DigestHasher digest over the company and email
 * match the code. validate() builds the window on demand through buildUi(), then stores the
 * accepted values and digest. show() and every edit in the three fields re-run it to enable Save.
 * Save and Load serialize and read back the whole object, and writeLicense() prints a second
 * digest that chains the options text with the stored digest bytes.
 */
package com.lantelio.java2com;

import java.awt.Button;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.PrintStream;
import java.io.Serializable;

/**
 * This class is both the persisted license record and the listener for its own buttons and fields.
 * Only the three String fields are serialized; the window parts, remembered path and digest are
 * transient and are null after reading.
 */
class LicenseDialog implements Serializable, ActionListener, TextListener {  

  String company = "";
  String email= "";
  String licenseCode = "";
  
  transient String lastDirectory;
  transient String lastFileName;
  
  transient Button loadButton;
  transient Button saveButton;
  transient Button closeButton;
  transient Frame frame;
  transient TextField emailField;
  transient TextField companyField;
  transient TextField licenseCodeField;
  
  // For license validation
  transient byte [] digestBytes;  
  
  /**
   * Fires for edits in any of the three text fields, so Save stays enabled only while the current
   * input validates.
   */
  public void textValueChanged(TextEvent event) {
    saveButton.setEnabled(validate());
  }

  // returns true if validated
  // stores validated values
  boolean validate() {
    // Builds the window on first use so the text fields exist, because the check reads the fields
    // rather than the stored strings.
    buildUi();

    String company1 = companyField.getText().trim();
    String email1 = emailField.getText().trim();
    String licenseCode1 = licenseCodeField.getText().trim();
    // A blank company or email, or a code that is not exactly 32 characters after trimming, fails
    // before any hashing.
    if (company1.length() == 0 || email1.length() == 0 || licenseCode1.length() != 32) {
      return false;
    }
    StringBuffer buf = new StringBuffer();
    buf.append(xorString("")).append(company1).append(xorString("")).append(email1).append(xorString(""));
    String tmp = buf.toString();
    byte [] bytes = tmp.getBytes();
    int sep = 'e';
    // The last five bytes of the joined text are replaced with fixed ASCII characters before
    // hashing, so the hashed input ends the same way for every company and email.
    bytes[bytes.length - 4] = (byte)sep;
    bytes[bytes.length - 2] = (byte)'u';
    bytes[bytes.length - 5] = (byte)'x';
    bytes[bytes.length - 3] = (byte)'n';
    bytes[bytes.length - 1] = (byte)'!';
    
    DigestHasher sha1 = new DigestHasher();
    sha1.reset();
    sha1.update(bytes, bytes.length);
    byte [] digest=sha1.digest();
    
    // the 32 hex digits of the license code cover the first 16 digest bytes
    for (int i = 0; i < 16; i++) {
      // Each pair of hex digits becomes one byte. For example, "ff" parses to 255 and byteValue()
      // gives -1, which matches a signed digest byte of -1. A non-hex pair throws
      // NumberFormatException.
      byte b = Integer.valueOf(licenseCode1.substring(i * 2, i * 2 + 2), 16).byteValue();
      if (digest[i] != b) {
        return false;
      }
    }
    // The stored fields and digestBytes change only after all 16 bytes matched, so a failed check
    // keeps the previously accepted values.
    company = company1;
    email = email1;
    licenseCode = licenseCode1;
    digestBytes = digest;
    return true;
  }
  
  public void actionPerformed(ActionEvent event) {      
    if (event.getSource() == closeButton) {
      frame.setVisible(false);
      return;
    }
    if (event.getSource() == saveButton) {
      FileDialog fc = new FileDialog(frame, Messages.SAVE_LICENSE_DIALOG_TITLE, FileDialog.SAVE);
      
      fc.setDirectory(lastDirectory);            
      fc.setFile(lastFileName);      
      fc.show();      
      // A cancelled dialog returns null from getFile() and leaves the remembered directory and
      // file name untouched.
      if (fc.getFile() == null)
        return; 
      
      lastDirectory = fc.getDirectory();
      lastFileName = fc.getFile();
      
      try {
        File f = new File(fc.getDirectory(), fc.getFile());
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f));
        // Writes the whole object, but the transient fields are skipped, so the file holds just
        // the company, email and license code.
        out.writeObject(this);
        out.close();
      } catch (IOException e) {
        // ignored
      }
      
      return;
    }
    if (event.getSource() == loadButton) {
      FileDialog fc = new FileDialog(frame, Messages.LOAD_LICENSE_DIALOG_TITLE, FileDialog.LOAD);      
      
      fc.setDirectory(lastDirectory);            
      fc.setFile(lastFileName);      
      fc.show();      
      if (fc.getFile() == null)
        return; 
      
      lastDirectory = fc.getDirectory();
      lastFileName = fc.getFile();
      try {           
        File f = new File(lastDirectory, lastFileName);
        // Any failure here, including a rejected class or a failed cast, is swallowed before the
        // assignments below, so the current values stay as they were.
        ObjectInputStream in = openLicenseStream(new FileInputStream(f));
        LicenseDialog licenseDialog = (LicenseDialog) in.readObject();
        in.close();
        // Only the three strings are copied into this instance; digestBytes is filled by the next
        // successful validate().
        company = licenseDialog.company;
        email = licenseDialog.email;
        licenseCode = licenseDialog.licenseCode;
        companyField.setText(company);
        emailField.setText(licenseDialog.email);
        licenseCodeField.setText(licenseDialog.licenseCode);
      } catch (Exception e) {
        // ignored
      }
    }
  }
  
  private static ObjectInputStream openLicenseStream(InputStream source) throws IOException {
    return new ObjectInputStream(source) {
      protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        // Rejects every class descriptor whose name is not exactly LicenseDialog's, throwing
        // InvalidClassException before it is resolved.
        if (!LicenseDialog.class.getName().equals(desc.getName())) {
          throw new InvalidClassException(desc.getName());
        }
        return super.resolveClass(desc);
      }
    };
  }

  void writeLicense(PrintStream out, String options) throws IOException  {    
    try {
      // validate() must succeed first because it fills digestBytes, which is used below; on
      // failure, three fixed lines are printed instead.
      if (!validate()) {  
        out.println(xorString(""));
        out.println(xorString(""));
        out.println(xorString(""));
        return;
      }
      out.println(xorString("") + company + xorString(""));      
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      StringBuffer buf = new StringBuffer();
      buf.append(xorString("")).append(company).append(xorString("")).append(options).
          append(xorString(""));
      byte [] bytes = buf.toString().getBytes();
      // 0x07000000 >> 24 is 7, so the first byte of the joined text is replaced by the value 7
      // before hashing.
      int sep = 0x07000000 >> 24;
      bytes[0] = (byte)sep;
      DigestHasher sha1 = new DigestHasher();
      sha1.reset();
      sha1.update(bytes, bytes.length);
      // Appends the first 16 bytes of the validation digest after the options text, tying this
      // digest to the accepted company and email.
      sha1.update(digestBytes, 16);

      byte [] digest = sha1.digest();
      
      out.print(xorString(""));
      for (int i = 0; i < digest.length; i++) {
        // Bytes print as signed decimals, so 0xFF appears as -1, each followed by a fixed
        // separator.
        out.print(digest[i] + xorString(""));
      }
      out.println(xorString(""));
      out.print(xorString(""));
      for (int i = 0; i < digestBytes.length; i++) {
        out.print(digestBytes[i] + xorString(""));
      }
      out.println(xorString(""));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
        
  void buildUi() {
    // A non-null loadButton marks the window as built, so repeated calls return at once. After
    // deserialization it is null again, and the window is rebuilt from the restored strings.
    if (loadButton != null)
      return;
    loadButton = new Button(Messages.LOAD); 
    saveButton = new Button(Messages.SAVE); 
    closeButton = new Button(Messages.CLOSE); 
    frame = new Frame(Messages.LICENSE_INFORMATION); 

    emailField = new TextField(email, 40);
    companyField = new TextField(company, 40);
    licenseCodeField = new TextField(licenseCode, 40);
    
    GridBagLayout gridBagLayout = new GridBagLayout();
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    // One shared constraint makes each field and the button panel fill the rest of its row and
    // stretch horizontally; the labels use the layout's default constraints.
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.weightx = 1.;
    
    frame.setLayout(gridBagLayout);
    frame.add(new Label(Messages.COMPANY));
    frame.add(companyField);
    gridBagLayout.setConstraints(companyField, gridBagConstraints);
    frame.add(new Label(Messages.CONTACT_EMAIL));
    frame.add(emailField);
    gridBagLayout.setConstraints(emailField, gridBagConstraints);
    frame.add(new Label(Messages.LICENSE_CODE));
    frame.add(licenseCodeField);
    gridBagLayout.setConstraints(licenseCodeField, gridBagConstraints);
    Panel buttonPanel = new Panel();
    buttonPanel.add(loadButton, xorString(""));
    buttonPanel.add(saveButton, xorString(""));
    buttonPanel.add(closeButton, xorString(""));
    frame.add(buttonPanel);
    gridBagLayout.setConstraints(buttonPanel, gridBagConstraints);
    frame.pack();
    
    // Listeners are attached only once because of the guard at the top, so events are not
    // delivered twice.
    loadButton.addActionListener(this);
    saveButton.addActionListener(this);
    closeButton.addActionListener(this);
    emailField.addTextListener(this);
    companyField.addTextListener(this);
    licenseCodeField.addTextListener(this);
  }
  
  void show() {
    buildUi();
    // Sets Save from the current field contents before showing, since no text event has fired yet.
    saveButton.setEnabled(validate());
    frame.setVisible(true);      
  }

  // Decodes obfuscated strings
  private static String xorString(String s) {
    // XORs each character with one of five fixed keys chosen by its position modulo 5, so
    // character 5 reuses the key of character 0. Applying it twice returns the input.
    char[] chars = s.toCharArray();
    for (int i = 0, len = chars.length; i < len; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 51;
          break;
        case 1:
          key = 22;
          break;
        case 2:
          key = 37;
          break;
        case 3:
          key = 115;
          break;
        default:
          key = 102;
          break;
      }
      chars[i] ^= key;
    }
    return new String(chars);
  }

  
}
