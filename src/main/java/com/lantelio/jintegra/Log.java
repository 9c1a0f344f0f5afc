/*
 * Provides static, level-filtered logging through a Logger obtained from Manager, with output
 * chosen from PropertyLookup when the class is initialized. The static block at the end reads the
 * configured level and file and calls logImmediately, which opens the file (optionally with a
 * timestamp in its name), sets the level, redirects the logger and writes header lines. log() then
 * filters by level, counts messages when a flush threshold is set and, through countAndFlush,
 * reopens a freshly timestamped file each time the count reaches it. The shared static state is
 * level, logFile, flushThreshold and pendingCount.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.Logger;
import com.lantelio.spi.Manager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Log
{

	
	/**
	 * A message is written when its level is at most the current level, and these values also
	 * index levelPrefixes and levelNames, so valid levels are 0 to 3.
	 */
	static final int LEVEL_OFF = 0;
	static final int LEVEL_ERROR = 1;
	static final int LEVEL_WARNING = 2;
	static final int LEVEL_DEBUG = 3;		
	static final String levelPrefixes[] = { "", decode(""),decode(""),decode("")};
	static final String levelNames[] = { decode(""),decode(""),decode(""),decode("")};
	static SimpleDateFormat dateFormat=new SimpleDateFormat(decode(""));
  /**
   *  Is DEBUG mode specified in this file?
   */
  static final boolean DEBUG_MODE = false;

  /**
   *  Is TRACE mode specified in this file?
   */
  static final boolean TRACE_MODE = false;

  /**
   *  Log level, from LEVEL_OFF to LEVEL_DEBUG
   */
  static int level = LEVEL_DEBUG;

  /**
   * flushThreshold is the number of messages after which the log file is reopened, and zero
   * disables counting. pendingCount counts messages since the last reopen, and logFile holds the
   * name as given, without timestamp.
   */
  static long flushThreshold;
  static long pendingCount;
  static String logFile;
  static 
  {
  	// Static initializers run in textual order, so these zeros hold while the static block at the
  	// end opens the first log.
  	flushThreshold = 0l; 
  	pendingCount = 0;
  }

  /**
   *  Is verbose logging enabled (level DEBUG)
   */
  static boolean isVerbose()
  {
    return level >= LEVEL_DEBUG;
  }

  /**
   *  Creates a new file of specified name and sets the log to this one
   * @autodoc:ignore
   */
  public static void logImmediately(int level, String filename)
  {
    // Stored before any timestamp is added, so each rollover from countAndFlush derives its new
    // name from the plain one. It is stored even if the open below fails.
    Log.logFile=filename;
    
    try
    {
      // with a flush threshold or timestamped names configured,
      // a timestamp is put into the file name before the extension

      if (flushThreshold!=0 || PropertyLookup.isLogFileTimestamped())
      {
        // Only a name with a dot gets a timestamp: app.log becomes app, then the timestamp, then
        // .log, while a name without a dot is used unchanged.
        int dotPos=filename.lastIndexOf('.');

        if (dotPos>=0)
        {
          String extension=filename.substring(dotPos);
          filename=filename.substring(0,dotPos)+timestamp()+extension;
        }
      }

    	debugOutput(decode("")+filename);
      logImmediately(level, new PrintStream(new FileOutputStream(filename)));
    }
    catch (IOException e)
    {
      // On failure the previous stream and level stay in effect, and the error goes only to
      // standard error.
      System.err.println(ErrorMessages.translate(ErrorMessages.CANNOT_CREATE_LOG_FILE, e));
    }
  }

  private static String timestamp()
  {
    return new SimpleDateFormat(decode("")).format(new Date());
  }

  /**
   *  Sets the log to use a new print stream
   * @autodoc:ignore
   */
  public static synchronized void logImmediately(int level, PrintStream ps)
  {
    // The level indexes levelNames in the header below, so values outside 0 to 3 are rejected
    // before any state changes.
    if (level < LEVEL_OFF || level > LEVEL_DEBUG)
    {
      throw new RuntimeException(ErrorMessages.LOG_IMMEDIATELY_INVALID_LOG_LEVEL);
    }

    if (ps == System.err)
    {
    	debugOutput(decode(""));
    }
    
    if (ps == System.out)
    {
    	debugOutput(decode(""));
    }
    
    Log.level = level;
    logger.suggestOutput(ps);
    logger.println(LEVEL_WARNING, decode("")+LogConfig.versionTag+decode("")+new Date() + decode("")+Log.level+decode("")+Log.levelNames[Log.level]+"");
    logger.println(LEVEL_WARNING, decode("")+Dispatch.info);

    try
    {
      // Class loader and system property reads sit in catch-all blocks, so a failure such as a
      // SecurityException only replaces that detail with a fallback line and never aborts the
      // setup.
      ClassLoader loader = Log.class.getClassLoader();
      logger.println(LEVEL_WARNING, decode("")+(loader==null?decode(""):loader));
    }
    catch (Throwable e)
    {
      logger.println(LEVEL_WARNING, decode(""));
    }

    try
    {
      logger.println(LEVEL_WARNING, decode("")+System.getProperty(decode("")));
      logger.println(LEVEL_WARNING, decode("")+System.getProperty(decode("")));
      logger.println(LEVEL_WARNING, decode("")+System.getProperty(decode("")));
      logger.println(LEVEL_WARNING, decode("")+System.getProperty(decode("")));
      logger.println(LEVEL_WARNING, decode("")
        +System.getProperty(decode(""))+""
        +System.getProperty(decode(""))+""
        +System.getProperty(decode("")));
    }
    catch (Throwable e)
    {
      logger.println(LEVEL_WARNING, decode(""));
    }
  }

  static void logMessage(String message)
  {
  	log(LEVEL_ERROR, message);
  }
  
  static void debugOutput(String message)
  {
  }
  
  public static void printStackTrace()
  {
  	try
  	{
  		// Thrown and caught only to capture the current call stack as text.
  		throw new Exception(ErrorMessages.DELIBERATE_EXCEPTION);
  	}
  	catch (Exception ex)
  	{
  		StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			pw.flush();
      debugOutput(sw.toString());
  	}
  }
  
  public static void printStackTrace(Throwable ex)
  {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);
		pw.flush();
    debugOutput(sw.toString());    	
  }
  
  private static synchronized void countAndFlush()
  {
  	// Increments before comparing, so with a threshold of 3 the reopen happens on the third, sixth
  	// and later multiples. Only a configured file name is reopened, never a plain stream.
  	if (++pendingCount>=flushThreshold)
  	{
  		pendingCount=0;
  		  		
			if (logFile!=null)
				logImmediately(level, logFile);
  	}
  }

  /**
   *  Writes a message if the current log level allows it
   */
  public static void log(int level, String message)
  {
    // Drops messages above the current level, e.g. DEBUG (3) at level WARNING (2). Nothing is
    // written while no logger was found.
    if (logger==null || Log.level<level)
      return;

    if (flushThreshold!=0)
    {
    	countAndFlush();
    }

    // Free heap from Runtime.freeMemory is added only when memory logging was enabled at class
    // load.
    String memoryText = memoryEnabled ? 
					(decode("")+Runtime.getRuntime().freeMemory()+"") : 
					"";
    
    // Each line starts with the millisecond clock, then the optional memory text and the level
    // prefix.
    logger.println(level,System.currentTimeMillis()+memoryText+" "+levelPrefixes[level]+message);
  }

  public static void flush()
  {
  	logger.flush();
  }
  
  
  /**
   * Wraps the checked ClassNotFoundException in NoClassDefFoundError so callers need not declare
   * it.
   */
  static Class loadClass(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * XORs each character with one of five fixed keys chosen by its position modulo 5, so applying
   * it twice restores the input.
   */
  private static String decode(String value)
	{
		char[] charArray = value.toCharArray();
		int length = charArray.length;
		for (int aIdx=0;aIdx<length;aIdx++)
		{
			int c = charArray[aIdx];
			switch (aIdx %5)
			{
				case 0 :
				{
					c^=42;
					break;
				}
				case 1 :
				{
					c^=4;
					break;
				}
				case 2 :
				{
					c^=22;
					break;
				}
				case 3 :
				{
					c^=12;
					break;
				}
				default :
				{
					c^=103;
					break;
				}
			}
			charArray[aIdx]=(char)c;
		}
		return new String(charArray);
	}

  static boolean memoryEnabled = PropertyLookup.isLogMemoryEnabled();

  /**
   * Initialized before the static block below, which uses it through logImmediately.
   */
  private static Logger logger = (Logger)Manager.get(Log.class, Logger.class);

  public static  int threshold;
  static
  {
    String file=PropertyLookup.getLogFile();
    int level=PropertyLookup.getLogLevel();
    // Level 0 opens no output, and without a configured file, output goes to standard error.
    if (level!=0)
    {
      if (file!=null)
      {
        logImmediately(level,file);
        
        if (DEBUG_MODE)
        {
  				// also copy to stderr
  				logImmediately(level,System.err);
  			}
      }
      else
        logImmediately(level,System.err);
    }

    // Read only after the first open, so the initial file is timestamped only when timestamped
    // names are configured, while later rollovers always are.
    flushThreshold=PropertyLookup.getLogFlushThreshold();
  }

}
