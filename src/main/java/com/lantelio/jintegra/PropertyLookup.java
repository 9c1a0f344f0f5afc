/*
 * Reads runtime settings through one PropertySource obtained when the class initialises, turning
 * each setting into a string, a presence flag or a number. Every accessor decodes its property
 * name with decodeString and passes it to getProperty, hasProperty, getIntProperty or
 * getLongProperty, which all read from the shared source. Flags are true whenever the property
 * exists, whatever its value. Numeric accessors fall back to a fixed default when the property is
 * absent or cannot be parsed.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.Manager;
import com.lantelio.spi.PropertySource;

class PropertyLookup {

  /**
   * Fetched once, at class initialisation, from Manager keyed by this class and the PropertySource
   * interface; every lookup below reads from it.
   */
  private static PropertySource source = (PropertySource)Manager.get(PropertyLookup.class, PropertySource.class);

  static String getLogFile() {
    return getProperty(decodeString(""));
  }
  static boolean isEnumerationPrefetch() {
    return hasProperty(decodeString(""));
  }
  static boolean isLegacyUuidFormat() {
    return hasProperty(decodeString(""));
  }
  static boolean isLogFileTimestamped() {
    return hasProperty(decodeString(""));
  }
  static boolean isLogMemoryEnabled() {
    return hasProperty(decodeString(""));
  }
  static int getIntSetting1() {
    return getIntProperty(decodeString(""), -1);
  }
  static int getIntSetting2() {
    return getIntProperty(decodeString(""), -1);
  }
  static long getLongSetting1() {
    return getIntProperty(decodeString(""), 0);
  }
  static int getLogLevel() {
    return getIntProperty(decodeString(""), 0);
  }
  static long getIdleThreadTimeout() {
    return getIntProperty(decodeString(""), 300000);
  }
  static String getLocalHostName() {
    return getProperty(decodeString(""));
  }
  static boolean isTcpNoDelay() {
    return hasProperty(decodeString(""));
  }
  static int getMaxThreads() {
    return getIntProperty(decodeString(""), 20);
  }
  static boolean isKeyedThreadsEnabled() {
    return hasProperty(decodeString(""));
  }
  static boolean isFlagSetting7() {
    return hasProperty(decodeString(""));
  }
  static boolean isFlagSetting8() {
    return hasProperty(decodeString(""));
  }
  static boolean isFlagSetting9() {
    return hasProperty(decodeString(""));
  }
  static boolean isFlagSetting10() {
    return hasProperty(decodeString(""));
  }
  static boolean isFlagSetting11() {
    return hasProperty(decodeString(""));
  }
  static int getPortOrRandom(int portNum) {
    // A portNum of -1 picks a random default in 1025..4024 (Math.random() of 0.5 gives 1025 + 1500
    // = 2525); any other portNum is itself the default, and a property that is set overrides
    // either.
    int defaultPort = (portNum == -1) ? 1025 + (int)(Math.random()*3000) : portNum;
    return getIntProperty(decodeString(""),
      defaultPort);
  }
  static boolean isFlagSetting12() {
    return hasProperty(decodeString(""));
  }
  static String getStringSetting3() {
    return getProperty(decodeString(""));
  }
  static int getLogFlushThreshold() {
    return getIntProperty(decodeString(""), 0);
  }
  static boolean isFlagSetting13() {
    return hasProperty(decodeString(""));
  }
  static boolean isFlagSetting14() {
    return hasProperty(decodeString(""));
  }
  static String getStringSetting4() {
    return getProperty(decodeString(""));
  }
  static int getSoTimeout() {
    return getIntProperty(decodeString(""), 0);
  }
  static boolean isFlagSetting15() {
    return hasProperty(decodeString(""));
  }
  static boolean isFlagSetting16() {
    return hasProperty(decodeString(""));
  }
  static boolean isFlagSetting17() {
    return hasProperty(decodeString(""));
  }
  static boolean isFlagSetting18() {
    return hasProperty(decodeString(""));
  }
  static boolean isMainThreadGroupEnabled() {
    return hasProperty(decodeString(""));
  }
  /**
   * Builds the property name by appending propertyName to a decoded prefix, then returns the
   * integer before the first separator in the value, or 100 when the property is absent; unlike
   * getIntProperty, parse errors are not caught here and reach the caller.
   */
  static int getPairFirstInt(String propertyName) {
    String value = getProperty(decodeString("") + propertyName);
    if (value != null) {
      return Integer.parseInt(value.substring(0, value.indexOf("")));
    }
    else {
      return 100;
    }
  }
  /**
   * Same lookup as getPairFirstInt, but parses the text after the separator; also 100 when absent.
   */
  static int getPairSecondInt(String propertyName) {
    String value = getProperty(decodeString("") + propertyName);
    if (value != null) {
      return Integer.parseInt(value.substring(value.indexOf("") + 1));
    }
    else {
      return 100;
    }
  }
  static String getStringSetting5() {
    String s = getProperty(decodeString(""));
    // Reads the second property only when the first is absent.
    return (s != null) ? s : getProperty(decodeString(""));
  }

  static int getIntSetting7() {
    return getIntProperty(decodeString(""),
      0);
  }
  static boolean isFlagSetting20() {
    return hasProperty(decodeString(""));
  }
  static long getObjectIdleTimeout() {
    long l = getLongProperty(decodeString(""), 0L);
    return l;
  }
  static boolean isFlagSetting21() {
    return hasProperty(decodeString(""));
  }
  static boolean isFlagSetting22() {
    return hasProperty(decodeString(""));
  }
  static boolean isClipboardCopyDisabled() {
    return hasProperty(decodeString(""));
  }
  static boolean isFlagSetting24() {
    return hasProperty(decodeString(""));
  }

  private static String getProperty(String name){
    return source.getStringProperty(name);
  }

  /**
   * Any Throwable from parsing, such as a NumberFormatException for a value like "abc", yields
   * defaultValue, as does a missing property.
   */
  private static int getIntProperty(String name, int defaultValue) {
    try {
      String value = getProperty(name);
      return value != null ? Integer.parseInt(value) : defaultValue;
    }
    catch (Throwable t) {
      return defaultValue;
    }
  }

  private static long getLongProperty(String name, long defaultValue) {
    try {
      String value = getProperty(name);
      return value != null ? Long.parseLong(value) : defaultValue;
    }
    catch (Throwable t) {
      return defaultValue;
    }
  }

  private static boolean hasProperty(String name) {
    return getProperty(name) != null;
  }

  /**
   * Wraps ClassNotFoundException in NoClassDefFoundError, so callers need not handle a checked
   * exception.
   */
  static Class loadClass(String name) {
    try {
    return Class.forName(name);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * XORs each character with a five-character key repeated by position, so index 7 uses k[2];
   * applying it twice returns the input.
   */
  private static String decodeString(String s) {
    char[] chars = s.toCharArray();
    char k[] = new char[] {'m',';','n','n',':'};
    for (int i = 0, n = chars.length; i < n; ++i) chars[i] ^= k[i % k.length];
    return new String(chars);
  }

}
