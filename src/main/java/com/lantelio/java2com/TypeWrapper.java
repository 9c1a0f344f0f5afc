/*
 * Reflects on a Java class or interface and writes generated text from it: interface-description
 * lines through writeTypeDeclaration, writeMembers and writeIdlInterface, property stubs through
 * writePropertyStubs, and wrapper files through generateWrapper. The constructor classifies the
 * type, derives its names from the mapping table, and sorts its public methods and fields into
 * lists, queuing every referenced type on Main.classesToAnalyze. The writers then read those lists
 * and look up other types' wrappers in Main.classesAnalyzed, throwing when one is absent. Static
 * state is shared by all instances: nameMappings must be set before any instance is built, and
 * uuidCache keeps three Uuids per class name. memberIds and the two counters hand out dispatch
 * ids, so writers that reset nextInterfaceId must walk methodList in the same order to agree.
 */
package com.lantelio.java2com;

import com.lantelio.jintegra.Uuid;
import com.lantelio.jintegra.Version;

import java.awt.TextField;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class TypeWrapper {
  /**
   * Bases for the three id ranges. getMemberId adds a running count to MEMBER_ID_BASE for class
   * methods and to INTERFACE_ID_BASE for interface methods. Field descriptors add the field's
   * one-based position to FIELD_ID_BASE, so the first field gets 0x40030001.
   */
  static final int MEMBER_ID_BASE = 0x6003_0000;
  static final int INTERFACE_ID_BASE = 0x5003_0000;
  static final int FIELD_ID_BASE = 0x4003_0000;

  /**
   * When true, the constructor, registerMethod, registerField and registerType print each item
   * they examine.
   */
  static boolean DEBUG = false;
  /**
   * Picks which of two bodies generateWrapper writes. When true it writes method stubs plus a
   * trailing table of dispatch ids and no per-field code; when false it writes per-method and
   * per-field blocks numbered from 7.
   */
  static boolean emitOptional = true;
  /**
   * Set by the constructor, and never cleared, when an interface has a method that registerMethod
   * refused and whose name is not in knownNonCompiling.
   */
  static boolean nonCompiling = false;

  /**
   * Each instance starts with new Uuids; the constructor replaces all three with cached values
   * when uuidCache already holds the class name, so instances sharing that cache get the same ids.
   */
  private Uuid classId = new Uuid();
  private Uuid interfaceId = new Uuid();
  private Uuid eventId = new Uuid();
  private Uuid typeLibId = new Uuid();

  /**
   * Stays at its default unless the system property read below is present. generateWrapper writes
   * it as a header line, and as a prefix in its dispatch table, only when it is non-empty.
   */
  static String lineEnding = "";

  static {
    // optional value taken from a system property
    try {
      // Any exception from the lookup, such as a SecurityException, leaves lineEnding at its
      // default.
      String lineEndingFromSystem = System.getProperty(decryptString(""));
      if (lineEndingFromSystem != null) {
        lineEnding = lineEndingFromSystem;
      }
    }
    catch (Exception e) {
      // ignore
    }
  }

  /**
   * The dotted class name collapsed by computeNames into one word with each segment capitalized.
   */
  private String shortName;
  private String qualifiedName;
  /**
   * Lowercased field names already written, so writeFieldDescriptor drops a field whose name
   * differs from an earlier one only by case.
   */
  private Hashtable usedFieldNames = new Hashtable();
  /**
   * How often each member name has been handed out; the next duplicate gets the incremented count
   * appended.
   */
  private Hashtable usedMethodNames = new Hashtable();
  /**
   * Public methods accepted by registerMethod, in the order Class.getMethods returned them; the
   * writers and both id tables iterate in this order.
   */
  private Vector methodList = new Vector();
  private Vector fieldList = new Vector();
  /**
   * Static final fields holding Integer, Long, Short or Byte values that fit in an int; these are
   * kept out of fieldList.
   */
  private Vector constantIntFields = new Vector();
  /**
   * Static final String fields; unlike the int constants, these are also added to fieldList.
   */
  private Vector constantStringFields = new Vector();
  /**
   * Null when the type is not creatable, which writeTypeDeclaration, getIdlType and
   * writeIdlInterface test.
   */
  private String idlClassName;
  private String idlInterfaceName;
  private boolean hasEvents;
  private String sourceName;
  boolean processed = false;
  /**
   * Parameter types of single-argument methods that match registerMethod's second name pattern on
   * a class. They are inserted at index 0, so they end up in reverse discovery order.
   */
  private Vector eventTypes = new Vector();

  /**
   * Keys are Member.toString text, bare member names or Class.toString text, and an empty value
   * marks the item as excluded. Must be set before the first instance is built, since
   * getMemberName and computeNames dereference it.
   */
  static private Hashtable nameMappings;

  /**
   * Maps a dotted class name to its {classId, interfaceId, eventId} strings; setUuidCache and
   * getUuidCache let a caller supply and retrieve the table.
   */
  static private Hashtable uuidCache = new Hashtable();

  static void setNameMappings(Hashtable nameMappings) {
    TypeWrapper.nameMappings = nameMappings;
  }

  static void setUuidCache(Hashtable uuids) {
    TypeWrapper.uuidCache = uuids;
  }

  static Hashtable getUuidCache() {
    return uuidCache;
  }

  /**
   * Reports notCreatable, so it is also true for abstract classes and for classes without a public
   * no-argument constructor, not just for interfaces.
   */
  public boolean isInterface() {
    return notCreatable;
  }

  public Uuid getIid() {
    return interfaceId;
  }

  public String getIdlClassName() {
    return idlClassName;
  }

  public String getIdlInterfaceName() {
    return idlInterfaceName;
  }

  /**
   * Returns the live list rather than a copy, so changes made by a caller are seen by every
   * writer.
   */
  public Vector getMethods() {
    return methodList;
  }

  public Vector getFields() {
    return fieldList;
  }

  /**
   * Gives every method in methodList a unique name in nameMappings, keyed by its full signature,
   * so later getMemberName calls return it. Methods that already have a signature mapping keep
   * their name, and that name is only recorded as used.
   */
  public void saveNameMappings() {
    for (Enumeration e = methodList.elements(); e.hasMoreElements(); ) {
      Method method = (Method)e.nextElement();
      String signature = method.toString();

      String memberName = getMemberName(method);
      String mappedName = (String)nameMappings.get(signature);
      if (mappedName == null) {
        // Example: with methods foo(int), foo(String) and foo2(), the first foo is recorded with
        // count 1. The second foo tries foo2, finds it taken by another method, moves on to foo3
        // and keeps it.
        if (usedMethodNames.get(memberName) == null) {
          usedMethodNames.put(memberName, new Integer(1));
        } else {
          Integer count = (Integer)usedMethodNames.get(memberName);
          Integer newCount = new Integer(count + 1);

          // skip suffixes that would collide with another method's name
          boolean clash;
          do {
            String candidateName = memberName + newCount;
            clash = false;

            // The candidate is checked against every method's current member name, including the
            // methods not yet processed.
            for (Enumeration f = methodList.elements(); f.hasMoreElements(); ) {
              Method other = (Method)f.nextElement();
              if (getMemberName(other).equals(candidateName)) {
                newCount = new Integer(newCount + 1);
                clash = true;
                break;
              }
            }

          } while (clash);

          // Storing the final count lets a third foo start its search after the suffix just used.
          usedMethodNames.remove(memberName);
          usedMethodNames.put(memberName, newCount);
          memberName = memberName + newCount;
        }
        // Written back so that this method's signature lookup in getMemberName now returns the
        // numbered name.
        nameMappings.put(signature, memberName);
      } else {
        // Seeds the count so that a later unmapped method with the same name gets a suffix.
        usedMethodNames.put(memberName, new Integer(1));
      }
    }
  }

  /**
   * Prints one line for the interface, one more for the event interface when hasEvents is set, and
   * one for the class only when it is creatable.
   */
  void writeTypeDeclaration(PrintStream out) {
    out.println(decryptString("") + idlInterfaceName + "");
    if (hasEvents) {
      out.println(decryptString("") + idlInterfaceName + "");
    }
    if (idlClassName != null) {
      out.println(decryptString("") + idlClassName + "");
    }
  }

  private boolean notCreatable;

  /**
   * Looks first for the full member signature, then for the bare name, and otherwise falls back to
   * the name itself, with '$' turned into '.' in every case. An empty mapping yields null, which
   * registerMethod, registerField and the constant writers treat as excluded.
   */
  static String getMemberName(Member m) {
    String name = (String)nameMappings.get(m + "");
    if (name != null) {
      return name.length() == 0 ? null : name.replace('$', '.');
    }
    name = (String)nameMappings.get(m.getName().replace('$', '.'));
    if (name != null) {
      return name.length() == 0 ? null : name.replace('$', '.');
    }
    return m.getName().replace('$', '.');
  }

  void writeMembers(PrintStream out) {
    writeConstantInts(out);
    writeConstantStrings(out);
  }

  /**
   * Writes one line per int constant between an opening and a closing line; nothing at all is
   * written when the list is empty.
   */
  void writeConstantInts(PrintStream out) {
    if (constantIntFields.size() == 0) {
      return;
    }

    out.println(decryptString("") + idlInterfaceName + decryptString(""));
    Vector names = new Vector();
    for (Enumeration e = constantIntFields.elements(); e.hasMoreElements(); ) {
      Field field = (Field)e.nextElement();

      try {
        String mappedName = getMemberName(field);
        // Skips a field excluded by an empty mapping.
        if (mappedName == null) {
          continue;
        }
        // Two fields mapped to the same name, for instance through one bare-name entry, would
        // clash, so only the first is written.
        if (names.indexOf(mappedName) != -1) {
          continue;
        }
        // The field is static, so get takes null; longValue works for every wrapper type that
        // registerField accepted.
        Number value = (Number)field.get(null);
        out.println(decryptString("") + idlInterfaceName + "" + mappedName + decryptString("") + value.longValue() + "");
        names.addElement(mappedName);
      }
      catch (Exception x) {
        System.out.println(Messages.translate(Messages.UNEXPECTED_EXCEPTION, x));
      }
    }
    out.println(decryptString("") + idlInterfaceName + decryptString(""));
    out.println("");
  }

  /**
   * Same shape as writeConstantInts, but the value is escaped character by character before
   * printing, and the constant name is prefixed with shortName.
   */
  void writeConstantStrings(PrintStream out) {
    if (constantStringFields.size() == 0) {
      return;
    }

    out.println(decryptString("") + idlInterfaceName + decryptString(""));
    Vector names = new Vector();
    for (Enumeration e = constantStringFields.elements(); e.hasMoreElements(); ) {
      Field field = (Field)e.nextElement();

      try {
        String mappedName = getMemberName(field);
        if (mappedName == null) {
          continue;
        }
        if (names.indexOf(mappedName) != -1) {
          continue;
        }
        String value = (String)field.get(null);
        String encodedValue = "";
        char[] c = value.toCharArray();
        // Backslash, tab, form feed, newline and carriage return are each replaced by their own
        // escape text, and every other character is copied unchanged. Example: "a\tb" becomes a,
        // then the tab's replacement, then b.
        for (int i = 0; i < c.length; i++) {
          if (c[i] == '\\') {
            encodedValue += decryptString("");
            continue;
          } else if (c[i] == '\t') {
            encodedValue += decryptString("");
            continue;
          } else if (c[i] == '\f') {
            encodedValue += decryptString("");
            continue;
          } else if (c[i] == '\n') {
            encodedValue += decryptString("");
            continue;
          } else if (c[i] == '\r') {
            encodedValue += decryptString("");
            continue;
          }
          encodedValue += c[i];
        }
        out.println(decryptString("") + shortName + "" + mappedName + decryptString("") + encodedValue + decryptString(""));
        names.addElement(mappedName);
      }
      catch (Exception x) {
        System.out.println(Messages.translate(Messages.UNEXPECTED_EXCEPTION, x));
      }
    }
    out.println(decryptString(""));
    out.println("");
  }

  /**
   * Writes two parallel listings. propInterface gets the type library id, the given bogusIid and
   * the class name, then one entry per field with its type code; propMethod gets one declaration
   * per field. Both listings are closed after the loop.
   */
  void writePropertyStubs(PrintStream propInterface, PrintStream propMethod, String bogusIid) {
    propInterface.println(decryptString(""));
    propInterface.println(decryptString("") + typeLibId + decryptString(""));

    propInterface.println(decryptString("") + bogusIid + decryptString(""));

    propInterface.println(decryptString(""));
    propInterface.println(decryptString(""));
    propInterface.println(decryptString("") + wrappedClass.getName().replace('$', '.') + decryptString(""));
    propInterface.println(decryptString(""));

    propMethod.println(decryptString(""));
    propMethod.println("");
    propMethod.println(decryptString("") + typeLibId + "");
    propMethod.println("");
    propMethod.println(decryptString(""));
    propMethod.println("");

    for (Enumeration e = fieldList.elements(); e.hasMoreElements(); ) {
      Field field = (Field)e.nextElement();

      // Array fields, fields with no type code, and fields whose code equals one particular value
      // are skipped in both streams, so the two listings stay in step.
      String comTypeCode = (String)typeCodes.get(field.getType());
      if (field.getType().isArray()) {
        continue;
      } else if (comTypeCode == null) {
        continue;
      } else if (comTypeCode.equals(decryptString(""))) {
        continue;
      }

      String mappedName = getMemberName(field);
      propMethod.println(decryptString("") + getIdlType(field.getType()) + " " + mappedName + "");

      comTypeCode = comTypeCode == null ? "" : comTypeCode;
      propInterface.println(decryptString("") + field.getName().replace('$', '.') + decryptString("") + comTypeCode + decryptString(""));
    }

    propInterface.println(decryptString(""));
    propMethod.println(decryptString("") + idlClassName + decryptString(""));
  }

  /**
   * Writes the interface block with method and field descriptors, then an event block when
   * hasEvents is set, then a class block naming the interface and every event source, unless the
   * type is not creatable.
   */
  void writeIdlInterface(PrintStream out) {
    out.println("");
    out.println(decryptString(""));
    out.println(decryptString("") + interfaceId + decryptString(""));
    out.println(decryptString("") + qualifiedName + decryptString(""));
    out.println(decryptString(""));
    out.println(decryptString(""));
    out.println("");
    out.println(decryptString("") + idlInterfaceName + decryptString(""));
    // Field numbering for this interface starts at 1.
    final int reservedBaseDispId = 1;
    // Two names are reserved up front, so a wrapped method with either name gets a numeric suffix
    // from writeMethodDescriptor instead of colliding with them.
    usedMethodNames.put(decryptString(""), new Integer(1));
    usedMethodNames.put(decryptString(""), new Integer(1));
    int interfaceSeq = reservedBaseDispId;
    // Resetting the shared counter gives interface-declared methods the ids INTERFACE_ID_BASE+1,
    // +2, ... in methodList order, the same sequence generateWrapper produces after its own reset.
    nextInterfaceId = interfaceSeq;

    for (Enumeration e = methodList.elements(); e.hasMoreElements(); ) {
      Method method = (Method)e.nextElement();
      writeMethodDescriptor(out, method, getMemberId(method));
    }

    // A fresh table on each call, so the case-insensitive dedupe does not carry over from an
    // earlier call.
    usedFieldNames = new Hashtable();

    for (Enumeration e = fieldList.elements(); e.hasMoreElements(); ) {
      Field field = (Field)e.nextElement();
      // interfaceSeq advances even for a field that writeFieldDescriptor drops as a duplicate. The
      // k-th field (counting from 0) therefore always gets FIELD_ID_BASE + k + 1, matching the ids
      // generateWrapper derives from fieldList.indexOf.
      writeFieldDescriptor(out, field, interfaceSeq++);
    }

    out.println(decryptString(""));

    // Only interfaces assignable to eventObjectClass reach here, because computeNames clears
    // hasEvents for creatable classes.
    if (hasEvents) {
      out.println("");
      out.println(decryptString("") + eventId + decryptString(""));
      out.println(decryptString("") + qualifiedName + decryptString(""));
      out.println("");
      out.println(decryptString("") + idlInterfaceName + decryptString(""));
      out.println(decryptString(""));
      out.println(decryptString(""));

      // The event block repeats the method list. Names and counters are reset so its methods get
      // the same suffixes and ids as in the first pass.
      usedMethodNames = new Hashtable();
      usedMethodNames.put(decryptString(""), new Integer(1));
      usedMethodNames.put(decryptString(""), new Integer(1));
      interfaceSeq = reservedBaseDispId;
      nextInterfaceId = interfaceSeq;
      for (Enumeration e = methodList.elements(); e.hasMoreElements(); ) {
        Method method = (Method)e.nextElement();
        writeMethodDescriptor(out, method, getMemberId(method));
      }

      out.println(decryptString(""));
    }

    // Interfaces, abstract classes and classes without a public no-argument constructor get no
    // class block.
    if (notCreatable) {
      out.println("");
      return;
    }

    out.println("");
    out.println(decryptString("") + classId + decryptString(""));
    out.println(decryptString("") + qualifiedName + decryptString(""));
    out.println("");
    out.println(decryptString("") + idlClassName + decryptString(""));
    out.println(decryptString("") + idlInterfaceName + "");
    // Each event source must already have a wrapper in Main.classesAnalyzed; a missing one aborts
    // with a RuntimeException naming the type.
    for (Enumeration e = eventTypes.elements(); e.hasMoreElements(); ) {
      Class type = (Class)e.nextElement();
      TypeWrapper wrapper = (TypeWrapper)Main.classesAnalyzed.get(type);
      if (wrapper == null) {
        throw new RuntimeException(Messages.translate(Messages.CANNOT_FIND_WRAPPER_FOR_SOURCE_INTERFACE, type));
      }
      out.println(decryptString("") + wrapper.idlInterfaceName + "");
    }
    out.println(decryptString(""));
    out.println("");
  }

  /**
   * Shared by all wrappers. nextMemberId numbers class methods across the whole run,
   * nextInterfaceId is reset by each writer, and memberIds remembers the id given to each key
   * method.
   */
  static int nextMemberId = 1;
  static int nextInterfaceId = 1;
  static Hashtable memberIds = new Hashtable();
  static int getMemberId(Method method) {
    Member key = method;
    String name = method.getName().replace('$', '.');
    Class[] parameterTypes = method.getParameterTypes();
    Class declaringClass = method.getDeclaringClass();

    // Interface methods are not cached: each call takes the next number, so the result depends on
    // call order and the caller must reset nextInterfaceId first.
    if (declaringClass.isInterface()) {
      return INTERFACE_ID_BASE + nextInterfaceId++;
    }

    // key on the topmost superclass declaration so that overriding methods share an id
    try {
      // Walks upward, replacing the key with the superclass's public method of the same name and
      // parameters. The walk stops before the class held in objectClass, or at the first
      // superclass without such a method, where NoSuchMethodException ends it. Example: if B
      // extends A and both have a public foo(), B.foo is keyed on A.foo, so the two share one id.
      Class clazz = declaringClass.getSuperclass();
      while (clazz != null && clazz != (objectClass == null ? (objectClass = loadClass(decryptString(""))) : objectClass)) {
        key = clazz.getMethod(name, parameterTypes);
        clazz = clazz.getSuperclass();
      }
    }
    catch (NoSuchMethodException e) {
    }
    // Method equality covers declaring class, name, parameter types and return type, so only
    // lookups that resolve to the same declaration share an entry.
    Integer i = (Integer)memberIds.get(key);

    if (i == null) {
      // The first new key gets 0x60030001 and the next 0x60030002, counting across every wrapper.
      i = new Integer(MEMBER_ID_BASE + nextMemberId++);
      memberIds.put(key, i);
    }

    return i.intValue();
  }

  /**
   * Writes up to three descriptor blocks for one field, all under the id FIELD_ID_BASE + id, shown
   * in hex.
   */
  void writeFieldDescriptor(PrintStream out, Field field, int id) {
    String fieldSig = field.toString();

    // Signatures longer than 200 characters are cut to their first 200 and given a marker suffix.
    if (fieldSig.length() > 200) {
      fieldSig = fieldSig.substring(0, 200) + decryptString("");
    }

    String memberName = getMemberName(field);

    // Lowercasing makes Foo and foo count as the same name, and the later of the two is not
    // written at all.
    String normalizedFieldName = memberName.toLowerCase();
    if (usedFieldNames.get(normalizedFieldName) == null) {
      usedFieldNames.put(normalizedFieldName, new Integer(1));

      // Every written field gets this first block; non-final fields get a second, and non-final
      // object-typed fields a third.
      out.println(decryptString("") + Integer.toHexString(FIELD_ID_BASE + id) + decryptString("") + fieldSig + decryptString(""));
      out.println(decryptString("") + memberName + decryptString("") + getIdlType(field.getType()) + decryptString(""));
      out.println("");
      if (!Modifier.isFinal(field.getModifiers())) {
        out.println(decryptString("") + Integer.toHexString(FIELD_ID_BASE + id) + decryptString("") + fieldSig + decryptString(""));
        out.println(decryptString("") + memberName + decryptString("") + getIdlType(field.getType()) + decryptString(""));
        out.println("");
        if (isObjectType(field.getType())) {
          out.println(decryptString("") + Integer.toHexString(FIELD_ID_BASE + id) + decryptString("") + fieldSig + decryptString(""));
          out.println(decryptString("") + memberName + decryptString("") + getIdlType(field.getType()) + decryptString(""));
          out.println("");
        }
      }
    }
  }

  /**
   * Writes a header line with the hex id and the possibly truncated signature, then the
   * declaration with one line per parameter and the return value last.
   */
  void writeMethodDescriptor(PrintStream out, Method method, int id) {
    String methodSig = method.toString();

    if (methodSig.length() > 200) {
      methodSig = methodSig.substring(0, 200) + decryptString("");
    }

    out.println(decryptString("") + Integer.toHexString(id) + decryptString("") + methodSig + decryptString(""));

    String memberName = getMemberName(method);

    // Unless Main.mapAll is set, a repeated name gets its running count appended: the second foo
    // written becomes foo2 and the third foo3.
    if (!Main.mapAll) {
      Integer count = (Integer)usedMethodNames.get(memberName);
      if (count == null) {
        usedMethodNames.put(memberName, new Integer(1));
      } else {
        Integer newCount = new Integer(count + 1);
        usedMethodNames.remove(memberName);
        usedMethodNames.put(memberName, newCount);

        memberName = memberName + newCount;
      }
    }

    String methodDecl = decryptString("") + memberName + "";
    out.print(methodDecl);
    // continuation lines are indented to the width of the declaration start
    String indent = "";
    for (int i = 0; i < methodDecl.length(); i++) {
      indent += " ";
    }
    Class[] parameterTypes = method.getParameterTypes();
    for (int i = 0; i < parameterTypes.length; i++) {
      if (i != 0) {
        out.println("");
        out.print(indent);
      }
      // Parameters are numbered from 1 in this output.
      out.print(decryptString("") + getIdlType(parameterTypes[i]) + decryptString("") + (i+1));
    }

    Class returnType = method.getReturnType();
    // A non-void return is written after the parameters, on its own aligned continuation line when
    // there are any parameters.
    if (returnType != void.class) {
      if (parameterTypes.length != 0) {
        out.println("");
        out.print(indent);
      }
      out.print(decryptString("") + getIdlType(returnType) + decryptString(""));
    }

    out.println(decryptString(""));
    out.println("");
  }

  /**
   * True for any reference type other than arrays and the classes held in stringClass, numberClass
   * and dateClass. writeFieldDescriptor and generateWrapper use it to decide on a field's third
   * block.
   */
  private boolean isObjectType(Class clazz) {
    return !(clazz.isPrimitive() || clazz.isArray() ||
             clazz == (stringClass == null ? (stringClass = loadClass(decryptString(""))) : stringClass) ||
             clazz == (numberClass == null ? (numberClass = loadClass(decryptString(""))) : numberClass) ||
             clazz == (dateClass == null ? (dateClass = loadClass(decryptString(""))) : dateClass));
  }

  /**
   * Resolves in order: the fixed javaToIdlNames table, then one shared name for every array type,
   * then the analyzed wrapper's class name, or its interface name for types that are not
   * creatable. A type that is neither in the table nor analyzed throws a RuntimeException.
   */
  private String getIdlType(Class clazz) {
    String idlType = (String)javaToIdlNames.get(clazz);
    if (idlType != null) {
      return idlType;
    }
    if (clazz.isArray()) {
      return decryptString("");
    }
    TypeWrapper typeWrapper = (TypeWrapper)Main.classesAnalyzed.get(clazz);
    if (typeWrapper == null) {
      throw new RuntimeException(Messages.translate(Messages.CANNOT_FIND_WRAPPER_FOR, clazz));
    }

    return typeWrapper.idlClassName != null ? typeWrapper.idlClassName + "" : typeWrapper.idlInterfaceName + "";
  }

  /**
   * Prefixes the Uuid's text, then overwrites the characters at offsets 11, 16, 21 and 26 of the
   * combined string with underscores, leaving the length unchanged. A combined string shorter than
   * 27 characters makes setCharAt throw.
   */
  static String formatGuid(Uuid idValue) {
    StringBuffer id = new StringBuffer(decryptString("") + idValue);
    id.setCharAt(11, '_');
    id.setCharAt(16, '_');
    id.setCharAt(21, '_');
    id.setCharAt(26, '_');
    return id.toString();
  }

  /**
   * Writes one declaration per argument, named by its zero-based index with forReturnType false,
   * then the return declaration with forReturnType true.
   */
  void writeMethodSignature(Method method, int id, PrintStream out) {
    out.println(decryptString(""));
    Class[] parameterTypes = method.getParameterTypes();
    for (int j = 0; j < parameterTypes.length; j++) {
       out.print(decryptString(""));
       out.print(TypeWrapper.parameterDeclaration(parameterTypes[j], decryptString("") + j, false));
       out.println(decryptString(""));
    }
    out.print(decryptString(""));

    out.print(TypeWrapper.parameterDeclaration(method.getReturnType(), decryptString(""), true));
    out.println("");

    out.println(decryptString(""));
  }

  /**
   * For non-void methods, the first and last lines use the qualified return type, and the first
   * also uses getReturnSuffix. Each argument is printed by its zero-based index, primitives
   * together with their primitiveNames entry. The middle lines name the method and the dispatch id
   * and embed Messages.UNEXPECTED_EXCEPTION_TEXT.
   */
  void writeMethodStub(Method method, int id, PrintStream out) {
    Class returnType = method.getReturnType();

    if (returnType != void.class) {
      out.println(decryptString("") + qualifiedTypeName(returnType) + decryptString("") + getReturnSuffix(returnType) + decryptString(""));
    } else {
      out.println(decryptString(""));
    }
    Class[] parameterTypes = method.getParameterTypes();

    out.print(decryptString(""));
    for (int j = 0; j < parameterTypes.length; j++) {
      if (parameterTypes[j].isPrimitive()) {
        out.print(decryptString("") + primitiveNames.get(parameterTypes[j]) + decryptString("") + j + decryptString(""));
      } else {
        out.print("" + j + decryptString(""));
      }
    }
    out.println(decryptString(""));

    out.println(decryptString(""));

    out.println(decryptString("") + method.getName().replace('$', '.') + decryptString("") + id + decryptString(""));
    out.println(decryptString(""));
    out.println(decryptString("") + Messages.UNEXPECTED_EXCEPTION_TEXT + decryptString(""));
    out.println(decryptString(""));

    if (returnType != void.class) {
      out.println(decryptString("") + qualifiedTypeName(returnType) + decryptString(""));
    }
  }

  /**
   * Decides whether a type is itself a generated wrapper; isExcludedType and generateWrapper both
   * rely on it.
   */
  static boolean isAlreadyWrapped(Class type) {
    if (type.toString().indexOf(decryptString("")) != -1) {
      System.out.println(Messages.translate(Messages.WAS_GENERATED_BY_COM2JAVA, type));
    }

    // For an interface, the answer is whether a public field of one particular name exists whose
    // type is the class held in stringClass; a missing field or any other Throwable means false.
    if (type.isInterface()) {
      try {
        if (type.toString().indexOf(decryptString("")) != -1) {
          // A diagnostic print for types whose name contains a marker text; it repeats the test on
          // the next line.
          System.out.println(""+(type.getField(decryptString("")).getType() == (stringClass == null ? (stringClass = loadClass(decryptString(""))) : stringClass)));
        }
        return type.getField(decryptString("")).getType() == (stringClass == null ? (stringClass = loadClass(decryptString(""))) : stringClass);
      }
      catch (Throwable x) {
        return false;
      }
    }

    // For a class, a direct superclass equal to superclassOfWrapper, or any assignability to
    // comBaseClass, counts as already wrapped.
    if (type.getSuperclass() == (superclassOfWrapper == null ? (superclassOfWrapper = loadClass(decryptString(""))) : superclassOfWrapper)) {
      return true;
    }

    if ((comBaseClass == null ? (comBaseClass = loadClass(decryptString(""))) : comBaseClass).isAssignableFrom(type)) {
      if (type.toString().indexOf(decryptString("")) != -1) 
      System.out.println(Messages.YES);
      return true;
    }

    return false;
  }

  /**
   * Writes the wrapper file named after the interface Uuid, and for event interfaces a second file
   * named after eventId. The method loop and the field loop share one counter i, whose numbers
   * start at 7; when emitOptional is set, a dispatch table follows the two loops.
   */
  void generateWrapper(TextField textField, String outputDir) throws IOException {
    // Types that are already wrappers produce no files.
    if (isAlreadyWrapped(wrappedClass)) {
      return;
    }

    // Progress goes to the given text field when there is one, and otherwise to standard output.
    if (textField != null) {
      textField.setText(Messages.translate(Messages.CREATING_WRAPPER_FOR, wrappedClass));
    } else {
      System.out.println(Messages.translate(Messages.CREATING_WRAPPER_FOR, wrappedClass));
    }

    boolean doInterface = wrappedClass.isInterface();

    // The file name comes from the interface Uuid, so it is the same whenever that Uuid comes from
    // uuidCache.
    String clsName = formatGuid(interfaceId) + decryptString("");
    String fileName = clsName + decryptString("");
    File wrapperFile = new File(outputDir, fileName);
    PrintStream out = new PrintStream(new FileOutputStream(wrapperFile));

    if (!lineEnding.equals("")) {
      out.println(decryptString("") + lineEnding + "");
    }

    out.println(decryptString(""));
    out.print(decryptString("") + clsName + decryptString(""));
    if (doInterface) {
      out.print(decryptString("") + wrappedClass.getName().replace('$', '.'));
    }
    out.println(decryptString(""));
    out.println(decryptString("") + wrappedClass.getName().replace('$', '.') + decryptString(""));
    out.println("");
    out.println(decryptString("") + Version.getVersion() + decryptString(""));
    out.println("");

    if (doInterface) {
      out.println(decryptString("") + clsName + decryptString(""));
      out.println(decryptString("") + interfaceId + decryptString(""));
      out.println(decryptString(""));
      out.println("");
    }

    Vector methodSigs = new Vector();
    // i counts methods, and in the field loop each emitted field block; the number written is i+7,
    // so the first method gets 7.
    int i = 0;
    for (Enumeration e = methodList.elements(); e.hasMoreElements(); ) {
      Method method = (Method)e.nextElement();
      Class[] parameterTypes = method.getParameterTypes();
      Class returnType = method.getReturnType();

      // When emitOptional is false, this block is written for every method, for classes and
      // interfaces alike.
      if (!emitOptional) {
        out.print(decryptString("") + (i+7) + decryptString(""));
        out.println(decryptString("") + wrappedClass.getName().replace('$', '.') + decryptString(""));
        for (int j = 0; j < parameterTypes.length; j++) {
           out.print(decryptString("") + qualifiedTypeName(parameterTypes[j]) + decryptString("") + j + decryptString(""));
           out.println(TypeWrapper.memberTypeDeclaration(parameterTypes[j], "" + j) + "");
        }
        out.println(decryptString(""));

        if (returnType != void.class) {
          out.println(decryptString("") + qualifiedTypeName(returnType) + decryptString("") + getReturnSuffix(returnType) + "");
        }
        out.println(decryptString(""));

        if (returnType != void.class) {
          out.print(decryptString(""));
        } else {
          out.print(decryptString(""));
        }
        out.print(decryptString("") + method.getName().replace('$', '.') + "");
        for (int j = 0; j < parameterTypes.length; j++) {
          if (j != 0) {
            out.print(decryptString(""));
          }
          out.print("" + j);
        }

        out.println(decryptString(""));

        out.println(decryptString(""));

        if (returnType != void.class) {
          out.println(decryptString("") + TypeWrapper.valueTypeDeclaration(returnType, decryptString("")) + "");
        }

        out.println(decryptString(""));
        out.println(decryptString(""));
      }

      // Classes stop here; the rest of the loop applies to interfaces only.
      if (!doInterface) {
        i++;
        continue;
      }

      // Example: "public abstract void p.I.run(int) throws java.io.IOException" is cut from the
      // method name to the first ')', giving "run(int)", so a method met again with the same name
      // and parameters is written once.
      String signature = method.toString();
      signature = signature.substring(signature.indexOf(method.getName().replace('$', '.')));
      signature = signature.substring(0, signature.indexOf(')') + 1);
      if (methodSigs.contains(signature))	{
        // i still advances, so each method's number stays tied to its position in methodList.
        i++;
        continue;
      } else {
        methodSigs.addElement(signature);
      }

      // Keeps everything from the closing parenthesis onward, so the written method carries the
      // original throws clause.
      String methodDecl = method.toString();
      methodDecl = methodDecl.substring(methodDecl.indexOf(')'));

      out.print(decryptString("") + qualifiedTypeName(returnType) + " " + method.getName().replace('$', '.') + "");
      for (int j = 0; j < parameterTypes.length; j++) {
        if (j != 0) {
          out.print(decryptString(""));
        }
        out.print(qualifiedTypeName(parameterTypes[j]) + decryptString("") + j);
      }

      out.println(methodDecl + decryptString(""));

      if (emitOptional) {
        // The dispatch number passed is the same i+7 used for this method in the block above.
        writeMethodStub(method, i+7, out);
      } else {
        out.println(decryptString(""));
        out.println(decryptString("") + method.getName().replace('$', '.') + decryptString(""));

        for (int j = 0; j < parameterTypes.length; j++) {
          out.println(decryptString("") + TypeWrapper.valueTypeDeclaration(parameterTypes[j], "" + j) + "");
        }

        out.println(decryptString("") + method.getName().replace('$', '.') + decryptString("") + (i+7) + decryptString(""));
        if (returnType != void.class) {
          out.print(decryptString("") + qualifiedTypeName(returnType) + decryptString(""));
          out.println(TypeWrapper.memberTypeDeclaration(returnType, decryptString("")) + "");
        }
        out.println(decryptString(""));
        if (returnType != void.class) {
          out.println(decryptString(""));
        }
        out.println(decryptString(""));
        out.println(decryptString(""));
        out.println(decryptString(""));
      }
      out.println(decryptString(""));

      i++;
    }

    for (Enumeration e = fieldList.elements(); e.hasMoreElements(); ) {
      Field field = (Field)e.nextElement();

      // Field code is written only when emitOptional is false; when it is true, fields are
      // described in the table below.
      if (emitOptional) {
        continue;
      }

      out.print(decryptString("") + (i+7) + decryptString(""));
      out.println(decryptString("") + wrappedClass.getName().replace('$', '.') + decryptString(""));
      out.println(decryptString("") + valueTypeDeclaration(field.getType(), decryptString("") + field.getName().replace('$', '.')) + "");
      out.println(decryptString(""));
      out.println(decryptString(""));
      i++;

      // Final fields get only the first block and one number.
      if (Modifier.isFinal(field.getModifiers())) {
        continue;
      }

      out.print(decryptString("") + (i+7) + decryptString(""));
      out.println(decryptString("") + wrappedClass.getName().replace('$', '.') + decryptString(""));
      out.println(decryptString("") + field.getName().replace('$', '.') + decryptString("") + memberTypeDeclaration(field.getType(), field.getName().replace('$', '.')) + "");
      out.println(decryptString(""));
      out.println(decryptString(""));
      i++;
      if (isObjectType(field.getType())) {
        out.print(decryptString("") + (i+7) + decryptString(""));
        out.println(decryptString("") + wrappedClass.getName().replace('$', '.') + decryptString(""));
        out.println(decryptString("") + field.getName().replace('$', '.') + decryptString("") + memberTypeDeclaration(field.getType(), field.getName().replace('$', '.')) + "");
        out.println(decryptString(""));
        out.println(decryptString(""));
        i++;
      }
    }

    // Lists each method with its getMemberId value and parameter type names, then each field with
    // FIELD_ID_BASE plus its one-based position, reproducing the ids that writeIdlInterface
    // assigned.
    if (emitOptional) {
      out.println(decryptString(""));
      String prefix = lineEnding.equals("") ? "" : lineEnding + "";
      out.println(decryptString("") + interfaceId + decryptString("") + prefix + clsName + decryptString(""));
      int dispatchIndex = 0;
      // Reset so that interface methods again count from INTERFACE_ID_BASE+1 in methodList order,
      // matching writeIdlInterface.
      nextInterfaceId = 1;
      for (Enumeration e = methodList.elements(); e.hasMoreElements(); ) {
        Method method = (Method)e.nextElement();
        out.println(decryptString("") + method.getName().replace('$', '.') + decryptString(""));
        out.println(decryptString("") + Integer.toHexString(getMemberId(method)) + "");
        out.print(decryptString(""));
        Class[] parameterTypes = method.getParameterTypes();
        for (int j = 0; j < parameterTypes.length; j++) {
          out.print(comTypeName(parameterTypes[j]) + decryptString(""));
        }
        out.println(decryptString(""));
        // dispatchIndex+7 equals the i+7 number used for the same method earlier in this file.
        writeMethodSignature(method, dispatchIndex + 7, out);
        dispatchIndex++;
      }

      for (Enumeration e = fieldList.elements(); e.hasMoreElements(); ) {
        Field field = (Field)e.nextElement();
        out.println(decryptString("") + field.getName().replace('$', '.') + decryptString(""));
        // The field's zero-based position plus one; for example, the second field gets 0x40030002.
        out.println(decryptString("") + Integer.toHexString(FIELD_ID_BASE + fieldList.indexOf(field) + 1) + "");
        out.println(decryptString(""));
        out.println(decryptString(""));
        out.print(decryptString(""));
        out.print(parameterDeclaration(field.getType(), decryptString(""), true));
        out.println(decryptString(""));
        dispatchIndex++;

        // As in writeFieldDescriptor, non-final fields add a second entry and non-final
        // object-typed fields a third, all with the same id.
        if (!Modifier.isFinal(field.getModifiers())) {
          out.println(decryptString("") + field.getName().replace('$', '.') + decryptString(""));
          out.println(decryptString("") + Integer.toHexString(FIELD_ID_BASE + fieldList.indexOf(field) + 1) + "");
          out.println(decryptString("") + comTypeName(field.getType()) + decryptString(""));
          out.println(decryptString(""));
          out.print(decryptString(""));
          out.print(parameterDeclaration(field.getType(), decryptString(""), false));
          out.println(decryptString(""));
          out.print(decryptString(""));
          out.print(parameterDeclaration(void.class, decryptString(""), true));
          out.println(decryptString(""));
          dispatchIndex++;

          if (isObjectType(field.getType())) {
            out.println(decryptString("") + field.getName().replace('$', '.') + decryptString(""));
            out.println(decryptString("") + Integer.toHexString(FIELD_ID_BASE + fieldList.indexOf(field) + 1) + "");
            out.println(decryptString("") + comTypeName(field.getType()) + decryptString(""));
            out.println(decryptString(""));
            out.print(decryptString(""));
            out.print(parameterDeclaration(field.getType(), decryptString(""), false));
            out.println(decryptString(""));
            out.println(decryptString(""));
            out.print(parameterDeclaration(void.class, decryptString(""), true));
            out.println(decryptString(""));
            dispatchIndex++;
          }
        }
      }
      out.println(decryptString(""));
      out.println(decryptString(""));
    }

    out.println("");
    out.close();

    // Written only for interfaces with hasEvents set; eventId supplies both the file name and the
    // id inside it.
    if (hasEvents) {
      String eventClsName = formatGuid(eventId) + decryptString("");
      String eventFileName = eventClsName + decryptString("");
      File eventFile = new File(outputDir, eventFileName);
      PrintStream eventOut = new PrintStream(new FileOutputStream(eventFile));

      if (!lineEnding.equals("")) {
        eventOut.println(decryptString("") + lineEnding + "");
      }

      eventOut.println(decryptString(""));
      eventOut.println(decryptString("") + eventClsName + decryptString("") + wrappedClass.getName().replace('$', '.') + decryptString(""));
      eventOut.println(decryptString("") + wrappedClass.getName().replace('$', '.') + decryptString(""));
      eventOut.println("");
      eventOut.println("");
      eventOut.println(decryptString("") + Version.getVersion() + decryptString(""));
      eventOut.println("");

      eventOut.println(decryptString("") + eventClsName + decryptString(""));
      eventOut.println(decryptString("") + eventId + decryptString(""));
      eventOut.println(decryptString(""));
      eventOut.println("");

      // Walks getMethods afresh rather than methodList, so methods that registerMethod refused
      // still appear here.
      Method[] methods = wrappedClass.getMethods();

      nextInterfaceId = 1;

      for (int j = 0; j < methods.length; j++) {
        String name = methods[j].getName().replace('$', '.');
        // Names listed in reservedNames are left out.
        if (reservedNames.contains(name)) {
          continue;
        }
        String methodString = methods[j].toString();
        String sig = methodString.substring(methodString.indexOf(')'));
        Class[] parameterTypes = methods[j].getParameterTypes();
        // A method that returns a value breaks the event rule. A warning goes to standard error,
        // and a stub carrying Messages.METHOD_NOT_CONFORMED_TO_STANDARD_EVENT_SPEC is written
        // instead of the normal body.
        if (methods[j].getReturnType() != void.class) {
          System.err.println(Messages.translate(Messages.METHOD_DECL_NOT_CONFIRMED_TO_EVENT_STANDARD, methodString));
          eventOut.print(decryptString("") + qualifiedTypeName(methods[j].getReturnType()) + " " + methods[j].getName().replace('$', '.') + "");
          for (int k = 0; k < parameterTypes.length; k++) {
            if (k != 0) {
              eventOut.print(decryptString(""));
            }
            eventOut.print(qualifiedTypeName(parameterTypes[k]) + decryptString("") + k);
          }
          eventOut.println(sig + decryptString(""));
          eventOut.println(decryptString("") + Messages.METHOD_NOT_CONFORMED_TO_STANDARD_EVENT_SPEC + decryptString(""));
          eventOut.println(decryptString(""));
          continue;
        }
        eventOut.print(decryptString("") + name + "");
        for (int k = 0; k < parameterTypes.length; k++) {
          // Parameters are numbered from 1 here, unlike the zero-based numbering in the wrapper
          // file.
          eventOut.print(javaTypeName(parameterTypes[k]) + decryptString("") + (k+1));
          if (k != parameterTypes.length - 1) {
            eventOut.print("");
          }
        }
        eventOut.println(sig + decryptString(""));

        eventOut.println(decryptString(""));
        eventOut.print(decryptString(""));
        for (int k = 0; k < parameterTypes.length; k++) {
          // Arrays look up their component's type code, and types with no code default to 9;
          // arrays then add 0x2000. Example: an unmapped class X gives 9, and X[] gives 0x2009,
          // printed as 8201.
          Class componentType = parameterTypes[k].isArray() ? parameterTypes[k].getComponentType() : parameterTypes[k];
          String comType = (String)typeCodes.get(componentType);
          // Any code reached here must be decimal text, or Integer.parseInt throws
          // NumberFormatException and the event file is left unfinished.
          int value = comType == null ? 0x09 : Integer.parseInt(comType);
          if (parameterTypes[k].isArray()) {
            value += 0x2000;
            eventOut.print(decryptString("") + (k+1) + decryptString("") + value + decryptString("") + javaTypeName(parameterTypes[k]) + decryptString("") + (k+1) + decryptString(""));
          } else {
            eventOut.print(decryptString("") + (k+1) + decryptString("") + value + decryptString("") + (k+1) + decryptString(""));
          }
        }
        eventOut.println(decryptString(""));
        // The id is INTERFACE_ID_BASE plus the method's one-based position in methodList, printed
        // in decimal. A method absent from methodList has index -1 and gets INTERFACE_ID_BASE
        // itself.
        eventOut.println(decryptString("") + name + decryptString("") + (INTERFACE_ID_BASE + methodList.indexOf(methods[j]) + 1) + decryptString(""));
        eventOut.println(decryptString(""));
        eventOut.println(decryptString(""));
        eventOut.println(decryptString(""));
        eventOut.println(decryptString(""));
        eventOut.println("");
      }
      eventOut.println("");
      eventOut.close();
    }
  }

  /**
   * Reuses or records the type's Uuids, decides notCreatable, computes the names, then registers
   * every public method and field.
   */
  TypeWrapper (Class clazz, String sourceName) {
    if (DEBUG) {
      System.out.println(clazz);
    }

    wrappedClass = clazz;
    this.sourceName = sourceName;

    // Uuids are cached under the dotted class name. On first sight, the freshly created ones are
    // recorded in the order class, interface, event.
    String[] uuids = (String[])uuidCache.get(clazz.getName().replace('$', '.'));
    if (uuids == null) {
      uuids = new String[] {classId + "", interfaceId + "", eventId + ""};
      uuidCache.put(clazz.getName().replace('$', '.') + "", uuids);
    } else {
      classId = new Uuid(uuids[0]);
      interfaceId = new Uuid(uuids[1]);
      eventId = new Uuid(uuids[2]);
    }

    // notCreatable must be settled before computeNames, which chooses the names from it.
    notCreatable = clazz.isInterface();
    if (!notCreatable) {
      notCreatable = (clazz.getModifiers() & Modifier.ABSTRACT) != 0;
    }
    if (!notCreatable) {
      try {
        // getConstructor finds only public constructors, so a class whose only no-argument
        // constructor is not public is treated as not creatable.
        clazz.getConstructor(new Class[0]);
      } catch (NoSuchMethodException e) {
        notCreatable = true;
      }
    }

    computeNames();

    boolean complainedAboutNonCompiling = false;
    // Registering members also queues every type they mention, through registerType.
    Method[] methods = clazz.getMethods();
    for (int i = 0; i < methods.length; ++i) {
      boolean isAbleToAllocateMethod = registerMethod(methods[i]);

      // Reported at most once per type, and only for interfaces.
      if (!complainedAboutNonCompiling && clazz.isInterface() && !isAbleToAllocateMethod && !knownNonCompiling.contains(methods[i].getName().replace('$', '.'))) {
        System.err.println(Messages.translate(Messages.GENERATED_WRAPPERS_WILL_NOT_COMPILE, methods[i]));
        complainedAboutNonCompiling = true;
        nonCompiling = true;
      }
    }
    Field[] fields = clazz.getFields();
    for (int i = 0; i < fields.length; ++i) {
      registerField(fields[i]);
    }
  }

  /**
   * Example: "java.util.Vector" becomes "javaUtil.Vector", then "javaUtilVector", and after
   * capitalizing the first letter "JavaUtilVector"; nested class names, whose '$' is already
   * turned into '.', collapse the same way.
   */
  private void computeNames() {
    shortName = wrappedClass.getName().replace('$', '.');
    for (int i = shortName.indexOf('.'); i != -1; i = shortName.indexOf('.')) {
      String first = shortName.substring(0, i);
      String next = shortName.substring(i + 1);
      String firstUpper = next.substring(0, 1).toUpperCase();
      String rest = next.substring(1);
      next = firstUpper + rest;
      shortName = first + next;
    }
    shortName = shortName.substring(0, 1).toUpperCase() + shortName.substring(1);
    qualifiedName = decryptString("") + wrappedClass.getName().replace('$', '.') + decryptString("");
    // Only interfaces can have events, and only those assignable to eventObjectClass.
    hasEvents = wrappedClass.isInterface() && eventObjectClass.isAssignableFrom(wrappedClass);

    // A mapping keyed on Class.toString text, such as "class p.Foo", overrides shortName.
    String mapName = (String)nameMappings.get(wrappedClass + "");
    if (mapName == null)
      mapName = shortName;

    // Types that are not creatable get only an interface name; creatable ones get both names from
    // the same base and never have events.
    if (notCreatable) {
      idlInterfaceName = mapName;
      idlInterfaceName = idlInterfaceName.replace('$', '.');
      idlClassName = null;
    } else {
      idlInterfaceName = mapName + "";
      idlInterfaceName = idlInterfaceName.replace('$', '.');
      idlClassName = mapName;
      idlClassName = idlClassName.replace('$', '.');
      hasEvents = false;
    }

  }

  /**
   * Returns true only when the method is added to methodList; false means it was dropped.
   */
  private boolean registerMethod(Method method) {
    if (DEBUG)
      System.out.println(decryptString("") + method);

    if (getMemberName(method) == null) {
      return false;
    }

    String methodName = method.getName().replace('$', '.');
    Class[] paramClasses = method.getParameterTypes();

    // Methods matching one name prefix and suffix pattern are dropped from classes but kept for
    // interfaces.
    if (methodName.startsWith(decryptString("")) && methodName.endsWith(decryptString("")) && !wrappedClass.isInterface()) {
      return false;
    }

    // Single-argument methods matching the second pattern queue their argument type. On a class
    // they only record that type in eventTypes and are not listed; on an interface they fall
    // through to the normal checks.
    if (methodName.startsWith(decryptString("")) && methodName.endsWith(decryptString("")) && paramClasses.length == 1) {
      registerType(paramClasses[0]);
      if (!wrappedClass.isInterface()) {
        eventTypes.insertElementAt(paramClasses[0], 0);
        return false;
      }
    }

    // A method that mentions any excluded type, as its return type or as a parameter, is dropped
    // whole.
    if (isExcludedType(method.getReturnType())) {
      return false;
    }

    for (int j = 0; j < paramClasses.length; j++) {
      if (isExcludedType(paramClasses[j])) {
        return false;
      }
    }

    methodList.addElement(method);
    registerType(method.getReturnType());
    for (int j = 0; j < paramClasses.length; j++) {
      registerType(paramClasses[j]);
    }
    return true;
  }

  /**
   * Sorts a public field into the int constants, or into fieldList (string constants also into
   * their own list), skipping excluded names and types.
   */
  private void registerField(Field field) {
    if (DEBUG)
      System.out.println(decryptString("") + field);

    if (getMemberName(field) == null) {
      return;
    }

    if (isExcludedType(field.getType())) {
      return;
    }

    // Static final values are read once here to sort constants; an exception is reported and the
    // field falls through to fieldList.
    if (Modifier.isFinal(field.getModifiers()) && Modifier.isStatic(field.getModifiers())) {
      try {
        Object obj = field.get(null);
        if (obj instanceof Integer || obj instanceof Long || obj instanceof Short || obj instanceof Byte) {
          long value = ((Number)obj).longValue();
          // ints are 4 byte -> 32 bit values -> -2147483648 to 2147483647
          if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
            // Example: a static final long holding 5 becomes an int constant, while one holding 1L
            // << 40 exceeds Integer.MAX_VALUE and is treated as an ordinary field.
            constantIntFields.addElement(field);
            registerType(field.getType());
            return;
          }
        } else if (obj instanceof String) {
          // There is no return here, so string constants also reach fieldList below.
          constantStringFields.addElement(field);
        }
      }
      catch (Exception x) {
        System.err.println(Messages.translate(Messages.UNEXPECTED_EXCEPTION, x));
      }
    }

    fieldList.addElement(field);
    registerType(field.getType());
  }

  /**
   * Non-arrays give their dotted name; one- and two-dimensional arrays give the innermost
   * component's name plus a suffix chosen by the branch.
   */
  static String qualifiedTypeName(Class clazz) {
    if (clazz.isArray()) {
      Class componentType = clazz.getComponentType();
      if (componentType.isArray()) {
        componentType = componentType.getComponentType();
        return componentType.getName().replace('$', '.') + decryptString("");
      } else {
        return componentType.getName().replace('$', '.') + decryptString("");
      }
    } else {
      return clazz.getName().replace('$', '.');
    }
  }

  /**
   * A type is excluded when it is already a wrapper, or when its innermost component type is
   * mapped to an empty name.
   */
  static boolean isExcludedType(Class type) {
    if (isAlreadyWrapped(type)) {
      return true;
    }
    while (type.isArray()) {
      type = type.getComponentType();
    }
    String name = (String)nameMappings.get(type + "");
    if (name != null && name.length() == 0) {
      return true;
    }

    return false;
  }

  /**
   * Strips array dimensions first, so String[][] queues nothing new while Foo[] queues Foo.
   */
  static void registerType(Class type) {
    for ( ; ; ) {
      if (type.isArray()) {
        type = type.getComponentType();
      } else {
        break;
      }
    }
    if (isExcludedType(type)) {
      return;
    }
    // Each type is queued at most once: types already queued, already analyzed, primitive or
    // ignored are skipped.
    if (type.isPrimitive() || Main.classesToAnalyze.contains(type) || Main.classesAnalyzed.containsKey(type) || ignoredTypes.contains(type)) {
      return;
    }
    if (DEBUG) {
      System.out.println(decryptString("") + Messages.translate(Messages.ADDING_TYPE, type));
    }
    Main.classesToAnalyze.addElement(type);
  }

  /**
   * Turns a missing class into NoClassDefFoundError, an unchecked error, so loadClass can be used
   * inside expressions and static initializers.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  static private Vector reservedNames = new Vector();

  static private Vector ignoredTypes = new Vector();
  static private Hashtable javaToIdlNames = new Hashtable();
  private static Hashtable typeCodes = new Hashtable();
  /**
   * Null when the class cannot be loaded; see loadEventObjectClass.
   */
  private static final Class eventObjectClass = loadEventObjectClass();
  private static Hashtable returnSuffixes = new Hashtable();

  static private Hashtable paramTypeNames = new Hashtable();
  static private Hashtable arrayTypeNames = new Hashtable();
  static private Hashtable primitiveNames = new Hashtable();
  static private Vector knownNonCompiling = new Vector();

  /**
   * Each of these is loaded on first use by the x == null ? (x = loadClass(...)) : x pattern used
   * throughout, then reused.
   */
  static Class stringClass;
  static Class numberClass;
  static Class dateClass;
  static Class superclassOfWrapper;
  static Class comBaseClass;
  static Class objectClass;

  static {
    // The tables filled below serve different methods: javaToIdlNames serves getIdlType,
    // paramTypeNames memberTypeDeclaration, typeCodes parameterDeclaration, writePropertyStubs and
    // the event code, primitiveNames writeMethodStub and comTypeName, arrayTypeNames
    // valueTypeDeclaration, and returnSuffixes getReturnSuffix.
    knownNonCompiling.addElement(decryptString(""));
    knownNonCompiling.addElement(decryptString(""));
    knownNonCompiling.addElement(decryptString(""));
    knownNonCompiling.addElement(decryptString(""));
    knownNonCompiling.addElement(decryptString(""));
    knownNonCompiling.addElement(decryptString(""));
    knownNonCompiling.addElement(decryptString(""));

    // registerType never queues these four, since the tables below handle them directly.
    ignoredTypes.addElement(stringClass == null ? (stringClass = loadClass(decryptString(""))) : stringClass);
    ignoredTypes.addElement(numberClass == null ? (numberClass = loadClass(decryptString(""))) : numberClass);
    ignoredTypes.addElement(objectClass == null ? (objectClass = loadClass(decryptString(""))) : objectClass);
    ignoredTypes.addElement(dateClass == null ? (dateClass = loadClass(decryptString(""))) : dateClass);

    javaToIdlNames.put(boolean.class, decryptString(""));
    javaToIdlNames.put(byte.class, decryptString(""));
    javaToIdlNames.put(short.class, decryptString(""));
    javaToIdlNames.put(char.class, decryptString(""));
    javaToIdlNames.put(int.class, decryptString(""));
    javaToIdlNames.put(long.class, decryptString(""));
    javaToIdlNames.put(float.class, decryptString(""));
    javaToIdlNames.put(double.class, decryptString(""));
    javaToIdlNames.put(stringClass == null ? (stringClass = loadClass(decryptString(""))) : stringClass, decryptString(""));
    javaToIdlNames.put(objectClass == null ? (objectClass = loadClass(decryptString(""))) : objectClass, decryptString(""));
    javaToIdlNames.put(numberClass == null ? (numberClass = loadClass(decryptString(""))) : numberClass, decryptString(""));
    javaToIdlNames.put(dateClass == null ? (dateClass = loadClass(decryptString(""))) : dateClass, decryptString(""));

    paramTypeNames.put(boolean.class, decryptString(""));
    paramTypeNames.put(byte.class, decryptString(""));
    paramTypeNames.put(short.class, decryptString(""));
    paramTypeNames.put(char.class, decryptString(""));
    paramTypeNames.put(int.class, decryptString(""));
    paramTypeNames.put(long.class, decryptString(""));
    paramTypeNames.put(float.class, decryptString(""));
    paramTypeNames.put(double.class, decryptString(""));
    paramTypeNames.put(stringClass == null ? (stringClass = loadClass(decryptString(""))) : stringClass, decryptString(""));
    paramTypeNames.put(objectClass == null ? (objectClass = loadClass(decryptString(""))) : objectClass, decryptString(""));
    paramTypeNames.put(numberClass == null ? (numberClass = loadClass(decryptString(""))) : numberClass, decryptString(""));
    paramTypeNames.put(dateClass == null ? (dateClass = loadClass(decryptString(""))) : dateClass, decryptString(""));

    // These values are compared as text in writePropertyStubs and parsed with Integer.parseInt in
    // generateWrapper's event code.
    typeCodes.put(void.class, decryptString(""));
    typeCodes.put(boolean.class, decryptString(""));
    typeCodes.put(byte.class, decryptString(""));
    typeCodes.put(short.class, "");
    typeCodes.put(char.class, "");
    typeCodes.put(int.class, "");
    typeCodes.put(long.class, "");
    typeCodes.put(float.class, "");
    typeCodes.put(double.class, "");
    typeCodes.put(stringClass == null ? (stringClass = loadClass(decryptString(""))) : stringClass, "");
    typeCodes.put(objectClass == null ? (objectClass = loadClass(decryptString(""))) : objectClass, decryptString(""));
    typeCodes.put(numberClass == null ? (numberClass = loadClass(decryptString(""))) : numberClass, "");
    typeCodes.put(dateClass == null ? (dateClass = loadClass(decryptString(""))) : dateClass, decryptString(""));

    primitiveNames.put(boolean.class, decryptString(""));
    primitiveNames.put(byte.class, decryptString(""));
    primitiveNames.put(short.class, decryptString(""));
    primitiveNames.put(char.class, decryptString(""));
    primitiveNames.put(int.class, decryptString(""));
    primitiveNames.put(long.class, decryptString(""));
    primitiveNames.put(float.class, decryptString(""));
    primitiveNames.put(double.class, decryptString(""));

    arrayTypeNames.put(boolean.class, decryptString(""));
    arrayTypeNames.put(byte.class, decryptString(""));
    arrayTypeNames.put(short.class, decryptString(""));
    arrayTypeNames.put(char.class, decryptString(""));
    arrayTypeNames.put(int.class, decryptString(""));
    arrayTypeNames.put(long.class, decryptString(""));
    arrayTypeNames.put(float.class, decryptString(""));
    arrayTypeNames.put(double.class, decryptString(""));
    arrayTypeNames.put(stringClass == null ? (stringClass = loadClass(decryptString(""))) : stringClass, decryptString(""));
    arrayTypeNames.put(objectClass == null ? (objectClass = loadClass(decryptString(""))) : objectClass, decryptString(""));
    arrayTypeNames.put(numberClass == null ? (numberClass = loadClass(decryptString(""))) : numberClass, decryptString(""));
    arrayTypeNames.put(dateClass == null ? (dateClass = loadClass(decryptString(""))) : dateClass, decryptString(""));

    returnSuffixes.put(boolean.class, decryptString(""));
    returnSuffixes.put(byte.class, "");
    returnSuffixes.put(short.class, "");
    returnSuffixes.put(char.class, "");
    returnSuffixes.put(int.class, "");
    returnSuffixes.put(long.class, "");
    returnSuffixes.put(float.class, decryptString(""));
    returnSuffixes.put(double.class, decryptString(""));
    returnSuffixes.put(void.class, "");
  }

  /**
   * Arrays are named by their component's dotted name plus a fixed suffix, so only one dimension
   * is reflected.
   */
  String javaTypeName(Class type) {
    return !type.isArray() ? type.getName().replace('$', '.') : type.getComponentType().getName().replace('$', '.') + decryptString("");
  }

  /**
   * Returns null on any failure instead of stopping class initialization.
   */
  private static Class loadEventObjectClass() {
    try {
      return Class.forName(decryptString(""));
    }
    catch (Exception x) {
      return null;
    }
  }

  /**
   * The reflected type this wrapper describes; set once by the constructor.
   */
  Class wrappedClass;

  /**
   * Reference types use qualifiedTypeName and primitives their primitiveNames entry, each followed
   * by the same separator.
   */
  static String comTypeName(Class type) {
    if (!type.isPrimitive()) {
      return qualifiedTypeName(type) + decryptString("");
    } else {
      return primitiveNames.get(type) + decryptString("");
    }
  }

  /**
   * Direction is 8 for a void return, 0x10 + 0x4 = 20 for any other return (the addition binds
   * before ?:), and 2 for an argument. Arrays are looked up as the class held in objectClass.
   * Types with a code print that code with the direction; other types print a generic form, or,
   * when analyzed, the wrapper's interface Uuid and its formatGuid form.
   */
  static String parameterDeclaration(Class type, String paramName, boolean forReturnType) {
    int direction = forReturnType
                                ? type.equals(void.class) ? 0x8 : 0x10 + 0x4
                                : 0x2;
    if (type.isArray()) {
      type = objectClass == null ? (objectClass = loadClass(decryptString(""))) : objectClass;
    }
    String comType = (String)typeCodes.get(type);

    if (comType != null) {
      return paramName + decryptString("") + comType + decryptString("") + direction + decryptString("");
    }

    // otherwise it must be an object reference
    TypeWrapper wrapper = (TypeWrapper)Main.classesAnalyzed.get(type);

    if (wrapper == null) {
      return paramName + decryptString("") + direction + decryptString("");
    }

    return paramName + decryptString("") + direction + decryptString("") + wrapper.interfaceId + decryptString("") + formatGuid(wrapper.interfaceId) + decryptString("") + decryptString("");
  }

  /**
   * Picks a form by type: table entries first, then non-arrays with or without an analyzed
   * wrapper, then arrays of primitives or of the three value classes, then two-dimensional arrays,
   * and finally other arrays, whose form repeats the component name.
   */
  static String memberTypeDeclaration(Class type, String paramName) {
    String typeName = (String)paramTypeNames.get(type);
    if (typeName != null) {
      return typeName + "" + paramName + decryptString("");
    }

    if (!type.isArray()) {
      TypeWrapper wrapper = (TypeWrapper)Main.classesAnalyzed.get(type);
      if (wrapper == null) {
        return type.getName().replace('$', '.') + "" + decryptString("") + paramName + decryptString("");
      } else {
        return type.getName().replace('$', '.') + "" + decryptString("") + paramName + decryptString("") + formatGuid(wrapper.interfaceId) + decryptString("") + decryptString("");
      }
    }

    Class componentType = type.getComponentType();

    if (componentType.isPrimitive() ||
      componentType == (stringClass == null ? (stringClass = loadClass(decryptString(""))) : stringClass) ||
      componentType == (numberClass == null ? (numberClass = loadClass(decryptString(""))) : numberClass) ||
      componentType == (dateClass == null ? (dateClass = loadClass(decryptString(""))) : dateClass)) {
      return componentType.getName().replace('$', '.') + decryptString("") + paramName + decryptString("");
    }

    if (componentType.isArray()) {
      componentType = componentType.getComponentType();
      return componentType.getName().replace('$', '.') + decryptString("") + paramName + decryptString("");
    }

    return componentType.getName().replace('$', '.') + decryptString("") + decryptString("")
                                                                  + paramName
                                                                  + decryptString("") + componentType.getName().replace('$', '.') + decryptString("");
  }

  /**
   * Table entries print the type name before the parameter name; non-arrays print a generic form,
   * or one carrying the analyzed wrapper's interface Uuid; every remaining array shares one form.
   */
  static String valueTypeDeclaration(Class type, String paramName) {
    String typeName = (String)arrayTypeNames.get(type);
    if (typeName != null) {
      return typeName + paramName + decryptString("") + paramName + decryptString("");
    }

    if (!type.isArray()) {
      TypeWrapper wrapper = (TypeWrapper)Main.classesAnalyzed.get(type);
      if (wrapper == null) {
        return decryptString("") + paramName + decryptString("") + paramName + decryptString("");
      }
      return decryptString("") + paramName + decryptString("") + paramName + decryptString("") + wrapper.interfaceId + decryptString("");
    }

    return decryptString("") + paramName + decryptString("") + paramName + decryptString("");
  }

  /**
   * Types absent from returnSuffixes, which include every reference type, get one shared fallback
   * suffix.
   */
  static String getReturnSuffix(Class type) {
    String suffix = (String)returnSuffixes.get(type);
    if (suffix == null) {
      suffix = decryptString("");
    }
    return suffix;
  }

  /**
   * XORs each character with one of five constants chosen by its position modulo 5, so positions
   * 0, 5, 10 and so on use the first; applying it twice returns the input.
   */
  private static String decryptString(String s) {
    char[] c = s.toCharArray();
    for (int i = 0, len = c.length; i < len; ++i) {
      c[i] = (char)(c[i] ^ (((i % 5) == 0) ? 0x4d : (((i % 5) == 1) ? 0x67 : (((i % 5) == 2) ? 0x24 : (((i % 5) == 3) ? 0x25 : 0x11)))));
    }
    return new String(c);
  }
}
