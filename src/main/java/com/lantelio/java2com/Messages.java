/*
 * Holds the program's user-visible texts as public static String fields, each produced by
 * xorDecode when the class initializes. After those fields, translator is set by asking Manager
 * for a Translate service for this class. If one is returned, the static block walks every
 * declared field by reflection and replaces each String value with the service's text for that
 * field's name. Field initializers and the static block run in source order, so the texts exist
 * before the translation pass. The translate overloads then fill MessageFormat patterns, normally
 * one of these fields, with arguments.
 */
package com.lantelio.java2com;

import com.lantelio.spi.Manager;
import com.lantelio.spi.Translate;

import java.lang.reflect.Field;
import java.text.MessageFormat;

/**
 * Message texts; when the class loads they are passed through a Translate
 * service, if one is available.
 */

class Messages {

  /**
   * Each text field is non-final so the static block can overwrite it, and its field name is the
   * key passed to textOf, so renaming a field changes which translation it receives.
   */
  public static String PRODUCT_VERSION = 
	                 xorDecode("");
  public static String ABOUT = 
	    xorDecode("");
  public static String ABOUT_COPYRIGHT_1 = 
	    xorDecode("");
  public static String ABOUT_COPYRIGHT_2 = 
	    xorDecode("");
  public static String ABOUT_DIALOG_TITLE = 
	    xorDecode("");
  public static String ABOUT_PRODUCT_NAME = 
	    xorDecode("");
  public static String ABOUT_TOOL_NAME = 
	    xorDecode("");

  public static String ADD =
            xorDecode("");
  public static String ADD_CLASS_NAME_MAP =
            xorDecode("");
  public static String ADD_MEMBER_NAME_MAP =
            xorDecode("");
  public static String ADDING_TYPE =
            xorDecode("");
  public static String ANALYZING_CLASS =
            xorDecode("");
  public static String AUTO_SAVE_SETTINGS_ON_EXIT =
            xorDecode("");
  public static String CANCEL =
            xorDecode("");
  public static String CANNOT_FIND_WRAPPER_FOR =
            xorDecode("");
  public static String CANNOT_FIND_WRAPPER_FOR_SOURCE_INTERFACE =
            xorDecode("");
  public static String CHAR_EXPECTED =
            xorDecode("");
  public static String CLASS_DIALOG_TITLE =
            xorDecode("");
  public static String CLOSE =
            xorDecode("");
  public static String CLOSE_TAG_NAME_NOT_MATCHED =
            xorDecode("");
  public static String COM_NAME =
            xorDecode("");
  public static String COMPANY =
            xorDecode("");
  public static String CONTACT_EMAIL =
            xorDecode("");
  public static String CREATING_TYPE_LIB =
            xorDecode("");
  public static String CREATING_WRAPPER_FOR =
            xorDecode("");
  public static String DUMP_ANALYSIS =
            xorDecode("");
  public static String EXISTING_CLASSES_INTERFACES =
            xorDecode("");
  public static String EXISTING_NAME_CHANGES =
            xorDecode("");
  public static String GENERATE =
            xorDecode("");
  public static String GENERATED_WRAPPERS_WILL_NOT_COMPILE =
            xorDecode("");
  public static String INTERNAL_ERROR_TRANSLATING =
            xorDecode("");
  public static String JAVA_CLASS_INTERFACE =
            xorDecode("");
  public static String JAVA_CLASSES_AND_INTERFACES =
            xorDecode("");
  public static String LICENSE_CODE =
            xorDecode("");
  public static String LICENSE_INFORMATION =
            xorDecode("");
  public static String LOAD =
            xorDecode("");
  public static String LOAD_LICENSE_DIALOG_TITLE =
            xorDecode("");
  public static String LOAD_SETTINGS =
            xorDecode("");
  public static String LOAD_SETTINGS_DIALOG_TITLE =
            xorDecode("");
  public static String MAIN_DIALOG_TITLE =
            xorDecode("");
  public static String MAIN_HELP_MESSAGE =
            xorDecode("");
  public static String MEMBER =
            xorDecode("");
  public static String METHOD_DECL_NOT_CONFIRMED_TO_EVENT_STANDARD =
            xorDecode("");
  public static String METHOD_NOT_CONFORMED_TO_STANDARD_EVENT_SPEC =
            xorDecode("");
  public static String NAME_EXPECTED =
            xorDecode("");
  public static String NAME_OF_GENERATED_IDL_FILE =
            xorDecode("");
  public static String NAMES =
            xorDecode("");
  public static String NAMES_DIALOG_TITLE =
            xorDecode("");
  public static String NEW_NAME =
            xorDecode("");
  public static String OK =
            xorDecode("");
  public static String OUTPUT_DIRECTORY =
            xorDecode("");
  public static String OUTPUT_DIRECTORY_DIALOG_TITLE =
            xorDecode("");
  public static String REMOVE =
            xorDecode("");
  public static String REMOVE_SELECTED =
            xorDecode("");
  public static String SAVE =
            xorDecode("");
  public static String SAVE_LICENSE_DIALOG_TITLE =
            xorDecode("");
  public static String SAVE_SETTINGS =
            xorDecode("");
  public static String SAVE_SETTINGS_DIALOG_TITLE =
            xorDecode("");
  public static String SETTINGS_FILE_NOT_EXIST =
            xorDecode("");
  public static String SETTINGS_FILE_NOT_EXIST_OR_CORRUPTED =
            xorDecode("");
  public static String SETTINGS_LOADED_FROM =
            xorDecode("");
  public static String SETTINGS_SAVED_TO =
            xorDecode("");
  public static String THERE_WERE_WARNINGS =
            xorDecode("");
  public static String TYPE_LIBRARY_NAME_NOT_SPECIFIED =
            xorDecode("");
  public static String TYPE_LIBRARY_NAME_NO_WHITESPACE =
            xorDecode("");
  public static String UNEXPECTED_EXCEPTION =
            xorDecode("");
  public static String UNEXPECTED_EXCEPTION_TEXT =
            xorDecode("");
  public static String UNKNOWN_TH =
            xorDecode("");
  public static String WAS_GENERATED_BY_COM2JAVA =
            xorDecode("");
  public static String YES =
            xorDecode("");

  /**
   * Caches Messages.class and Translate.class in the two fields below on first use before calling
   * Manager.get; a null result leaves every text as decoded.
   */
  private static Translate
      translator = (Translate) ( Manager.get(
              Messages.messagesClass == null
              ? (Messages.messagesClass = Messages.class)
              : Messages.messagesClass
          , Messages.translateClass == null
              ? (Messages.translateClass = Translate.class)
              : Messages.translateClass ) );

  /**
   * Already set during translator's initializer, so the static block normally reuses it and loads
   * the class by name only while it is still null.
   */
  static Class messagesClass
      ;
  static Class translateClass
      ;

  // replace every String field of the class with its translated text
  static {
      // Without a translator the block does nothing and each field keeps its decoded text.
      if( Messages.translator != null )
          try {
              // getDeclaredFields also returns translator and the two Class fields; the instanceof
              // test below skips them because their values are not Strings.
              Field[] fields
              = ( messagesClass == null
                  ?
                  (Messages.messagesClass = loadClass( xorDecode("") ))
                  :
                  messagesClass
                ).getDeclaredFields();

              for( int i = 0; i < fields.length; i++ ) {
                  String loc = fields[i].getName();
                  // Passing null to get and set is valid because every field changed here is
                  // static.
                  Object o = fields[i].get( null );
                  if( o instanceof String ) {
                      // The current text is passed along with the field name, so the service has
                      // the decoded text available to fall back on.
                      String translation
                          = Messages.translator.textOf(loc, (String)o);
                      fields[i].set( null,  translation );
                  };
              };
          }
          catch ( Exception e ) {
              // Any reflection or translator failure aborts class initialization; the message uses
              // whatever text INTERNAL_ERROR_TRANSLATING held when the failure happened.
              throw new RuntimeException(
         			Messages.INTERNAL_ERROR_TRANSLATING + e
              );
          };
  };

  /**
   * Fills {0} in the pattern; for example, "Class {0}" with "Foo" gives "Class Foo".
   */
  static public String translate(String formatCode, Object arg) {
      return MessageFormat.format(formatCode, arg);
  }

  /**
   * Boxes the boolean so MessageFormat prints it as true or false in {0}.
   */
  static public String translate(String formatCode, boolean arg) {
      return MessageFormat.format(formatCode, new Boolean(arg));
  }

  /**
   * Boxed numbers are formatted by MessageFormat with the default locale, so in an English locale
   * 1234 becomes "1,234", not "1234".
   */
  static public String translate(String formatCode, int arg) {
      return MessageFormat.format(formatCode, new Integer(arg));
  }

  /**
   * The two ints fill {0} and {1}; "{0} of {1}" with 3 and 7 gives "3 of 7".
   */
  static public String translate(String formatCode, int arg, int arg2) {
      return MessageFormat.format(formatCode, new Integer(arg), new Integer(arg2));
  }

  static public String translate(String formatCode, Object o1, Object o2) {
      return MessageFormat.format(formatCode, o1, o2);
  }

  /**
   * Array elements fill {0}, {1} and so on in array order.
   */
  static public String translate(String formatCode, Object[] arg) {
      return MessageFormat.format(formatCode, arg);
  }

  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError that keeps its
   * message, so the static block can call it without declaring the exception.
   */
  static Class loadClass(String name) {
      try {
          return ( Class.forName(name) );
      }
      catch( ClassNotFoundException e ) {
          throw new NoClassDefFoundError( e.getMessage() );
      }
  }

  /**
   * Same position-keyed XOR as in the other classes, with the constants 36, 68, 52, 111 and 120;
   * index 5 wraps back to case 0 and uses 36.
   */
  private static String xorDecode( final String s ) {
      char[] chars = s.toCharArray();
      int max = chars.length;
      for( int count = 0; count < max; count++ ) {
          switch( count % 5 ) {
  case 0: {
          chars[count] ^= 36 ; break;
      }
  case 1: {
          chars[count] ^= 68 ; break;
      }
  case 2: {
          chars[count] ^= 52 ; break;
      } 
  case 3: {
          chars[count] ^= 111 ; break;
      }
  default: {
          chars[count] ^= 120 ; break;
      }
          };
      };
      return (new String(chars));
  }
};
