/*
 * Drives generation of a type library description and per-class wrappers from Java classes, either
 * by opening a dialog or, given a settings file path, by running without one. A static initializer
 * seeds typelibUuid and fills mapAll and structClasses from system properties whose names are
 * decoded at run time. main loads the settings, prepares the class loader and UUID cache, then
 * calls writeTypeLibrary. writeTypeLibrary calls analyzeClasses to fill the shared
 * classesToAnalyze queue and classesAnalyzed table, sorts the results by class name, writes two
 * output files and then has each wrapper generate its code. Progress goes to a TextField when one
 * is given, otherwise to standard output.
 */
package com.lantelio.java2com;

import com.lantelio.jintegra.Uuid;
import com.lantelio.jintegra.Version;

import java.awt.TextField;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PushbackReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The entry point of the java2com tool.
 * @see MainDialog
 */

public class Main
{
    private static final String EMPTY_STRING = "";
    /**
     * Built once when the class loads, with the version filled into the translated help message.
     */
    private static final String HELP_TEXT = Messages.translate(Messages.MAIN_HELP_MESSAGE, Version.getVersion());


    /**
     * Classes that are still waiting to be analyzed.
     **/
    public static Vector classesToAnalyze;

    /**
     * Contains the TypeWrappers of the analyzed classes, indexed by the
     * wrapped classes.
     **/
    public static Hashtable classesAnalyzed;

    /**
     * Contains the UUID that identifies the generated type library.
     */
    public static String  typelibUuid;

    /**
     * Classes named in a system property; writeTypeLibrary gives these property stubs instead of
     * an IID definition line.
     */
    public static Vector structClasses;

    /**
     * When set, writeTypeLibrary asks every analyzed wrapper to save its name mappings.
     */
    public static boolean mapAll;

    static
    {
        // Default library UUID, used unless main replaces it with the one stored in the settings
        // file.
        typelibUuid = "" + new Uuid();

        structClasses = new Vector();

        // Any exception raised here leaves mapAll as already set and structClasses holding
        // whatever classes were added so far; Errors are not caught.
        try
        {
            // True whenever the property is defined, whatever its value, including an empty one.
            mapAll = System.getProperty(decodeString("")) != null;

            String value = System.getProperty(decodeString(""));

            if (value != null)
            {
                try
                {
                    // The value is a ';'-separated list of class names; e.g. "a.B;c.D" gives idx
                    // 3, loads "a.B", leaves cls "c.D", finds no further ';' and ends the loop.
                    String cls = value;

                    int idx = cls.indexOf(';');

                    boolean last = idx == -1;

                    while (!last)
                    {
                        String name = cls.substring(0, idx);

                        try
                        {
                            // A name that fails to load is reported on standard error and skipped,
                            // so the remaining names are still tried.
                            structClasses.addElement(GenNetClassLoader.getClassForName(name));
                        }
                        catch (ClassNotFoundException e)
                        {
                            System.err.println(Messages.translate(Messages.UNEXPECTED_EXCEPTION, e));
                        }

                        cls = cls.substring(idx + 1);

                        idx = cls.indexOf(';');

                        last = idx == -1;
                    }

                    try
                    {
                        // The loop only handles segments followed by ';', so the text after the
                        // last separator, or the whole value when there is none, is loaded here.
                        structClasses.addElement(GenNetClassLoader.getClassForName(cls));
                    }
                    catch (ClassNotFoundException e)
                    {
                        System.err.println(Messages.translate(Messages.UNEXPECTED_EXCEPTION, e));
                    }
                }
                catch (Exception e)
                {
                    
                }
            }
        }
        catch (Exception e)
        {
        }
    }
    // end static

    /**
     * The program's entry point. The arguments may contain:<ul>
     * <li>If not specified - the main dialog is shown;
     * <li>If specified - the switch for the classic dialog or the path to a settings file.</ul>
     */
    public static void main(String[] args)
        throws ClassNotFoundException, IOException
    {
        // No arguments opens the main dialog; control returns without calling System.exit.
        if (args.length == 0)
        {
            // show the main dialog
            MainDialog.main(args);
            return;
        }
        else if (args.length != 1)
        {
            // Two or more arguments are rejected with the help text.
            System.out.println(HELP_TEXT);
            return;
        }
        else if (args[0].equals(decodeString("")))
        {
            // show the classic dialog
            ClassicMainDialog.main(args);
            return;
        }
        else
        {
            // Any other single argument is treated as the path of a settings file.
            String mappingsPath = args[0];

            try
            {
                // it's a file name
                File mappingsFile = new File(mappingsPath);
                // A missing file ends the process with status 0, not an error status.
                if (!mappingsFile.exists())
                {
                    System.err.println(Messages.SETTINGS_FILE_NOT_EXIST);

                    System.exit(0);
                }

                FileInputStream fis = new FileInputStream(mappingsFile);
                // A file without the expected extension is closed and main returns without
                // generating anything or calling System.exit.
                if (!mappingsFile.getPath().toLowerCase().endsWith(decodeString("")))
                {
                    fis.close();
                    return;
                }
                // The pushback buffer of two lets the XML reader push back up to two characters it
                // has read ahead.
                PushbackReader rdr = new PushbackReader(
                    new InputStreamReader(fis), 2);

                // load mapping settings
                XmlElement root;
                try
                {
                    root = new XmlElement(rdr);
                }
                finally
                {
                    // Closing the reader in finally also closes the underlying file stream, even
                    // when parsing throws.
                    rdr.close();
                }

                MappingSettings settings = new MappingSettings(root);

                // An empty class list is reported as a missing or corrupted settings file and ends
                // the process with status 0.
                if (settings.classList.text.length() == 0)
                {
                    System.err.println(Messages.SETTINGS_FILE_NOT_EXIST_OR_CORRUPTED);

                    System.exit(0);
                }
               
                // String concatenation turns a missing attribute into the text "null" rather than
                // throwing.
                typelibUuid = "" + settings.versionInfo.attributes.get(decodeString(""));

                
                // The class loader must be created before writeTypeLibrary runs, so that the
                // listed classes resolve through these extra entries.
                if (settings.optionalEntries != null)
                {
                    Vector classPathEntries = new Vector();
                    StringTokenizer tokenizer = new StringTokenizer(settings.optionalEntries.text, ""); 
                    while (tokenizer.hasMoreTokens())
                        classPathEntries.add(tokenizer.nextToken());
                    GenNetClassLoader.createClassLoader((String[])classPathEntries.toArray(new String[0]));
                }
                
                // Stored UUIDs are installed before analysis so that wrappers created later can
                // reuse them.
                TypeWrapper.setUuidCache(settings.classUuids);

                // A null TextField sends all progress and status output to the console.
                writeTypeLibrary("" + settings.versionInfo.attributes.get(decodeString("")),
                    settings.classList.text,
                    "" + settings.versionInfo.attributes.get(decodeString("")),
                    null,
                    settings.classNames);
            }
            catch (Exception e)
            {
                System.out.println(e);
                e.printStackTrace();
                System.exit(1);
            }
        }
        
        System.exit(0);
    }


    /**
     * Fills and returns classesAnalyzed, keyed by Class, for either the directory listing, the
     * classes in an archive or a list of names; TypeWrapper.registerType is called for each class
     * found.
     */
    static Hashtable analyzeClasses(String requestedClasses, TextField msgs,
        String libraryName, Hashtable customNames)
        throws ClassNotFoundException, IOException
    {
        // Name mappings are set before any TypeWrapper is built in the loop below.
        TypeWrapper.setNameMappings(customNames);

        // Fresh collections per call, so nothing from an earlier run carries over.
        classesToAnalyze = new Vector();
        classesAnalyzed = new Hashtable();

        // check whether an empty string was passed
        if (requestedClasses.trim().equals(""))
        {
            // look in the current directory
            String[] files = new File("").list();
            if (files != null)
            {
                for (int i = 0; i < files.length; i++)
                {
                    String file = files[i];
                    if (file.endsWith(decodeString("")))
                    {
                        // The file name minus its suffix is used as the class name, so only
                        // classes in the default package are found this way.
                        Class wrapped =
                            GenNetClassLoader.getClassForName(file.substring(0, file.length() - decodeString("").length()));
                        TypeWrapper.registerType(wrapped);
                    }
                }
            }
        }
        else if (requestedClasses.trim().endsWith(decodeString("")))
        {
            // enumerate the classes in the specified archive
            ZipFile zipSource = new ZipFile(requestedClasses);
            try
            {
                Enumeration entries = zipSource.entries();
                while (entries.hasMoreElements())
                {
                    ZipEntry entry = (ZipEntry)entries.nextElement();
                    if (entry.isDirectory())
                        continue;
                    // Archive entry paths use '/', which becomes '.' to form a fully qualified
                    // class name.
                    String className = entry.getName().replace('/', '.');
                    if (!className.endsWith(decodeString("")))
                        continue;
                    Class wrapped = GenNetClassLoader.getClassForName(
                        className.substring(0, className.length() - decodeString("").length()));
                    TypeWrapper.registerType(wrapped);
                }
            }
            finally
            {
                // The archive is closed even when a class fails to load.
                zipSource.close();
            }
        }
        else
        {
            // get the list of classes required
            StringTokenizer tokenizer = new StringTokenizer(requestedClasses, decodeString(""));
            while (tokenizer.hasMoreTokens())
            {
                String className = tokenizer.nextToken();
                // A name that does not resolve throws ClassNotFoundException and stops the whole
                // analysis.
                Class wrapped = GenNetClassLoader.getClassForName(className);
                TypeWrapper.registerType(wrapped);
            }
        }

        // analyze the queued classes one by one
        while (classesToAnalyze.size() != 0)
        {
            // get the next class to process
            Class wrapped = (Class)classesToAnalyze.firstElement();
            // The queue is processed first in, first out; the loop runs until the vector is empty,
            // so anything appended to it while wrappers are built is also analyzed.
            classesToAnalyze.removeElementAt(0);

            if (msgs != null)
            {
                msgs.setText(Messages.translate(Messages.ANALYZING_CLASS, wrapped));
            }
            else
            {
                System.out.println(Messages.translate(Messages.ANALYZING_CLASS, wrapped));
            }

            try
            {
                // A class already present as a key has its wrapper replaced.
                classesAnalyzed.put(wrapped, new TypeWrapper(wrapped, libraryName));
            }
            catch (ExceptionInInitializerError e)
            {
                if (msgs != null)
                {
                    msgs.setText(Messages.translate(Messages.UNEXPECTED_EXCEPTION, e.getException()));
                }
                else
                {
                    System.out.println(Messages.translate(Messages.UNEXPECTED_EXCEPTION, e.getException()));
                }
                
                // The error is reported and then rethrown, leaving the rest of the queue
                // unprocessed.
                throw e;
            }
        }

        return classesAnalyzed;
    }



    /**
     * Writes the type library description to outputDir under libraryName and a second file beside
     * it, then generates each wrapper; TypeWrapper.nonCompiling is reset first and read at the end
     * to choose the status message.
     */
    static void writeTypeLibrary(String outputDir, String requestedClasses,
        String libraryName, TextField msgs, Hashtable customNames)
        throws ClassNotFoundException, IOException
    {
        // reset the warning flag
        TypeWrapper.nonCompiling = false;

        // analyze classes and their dependencies
        classesAnalyzed = analyzeClasses(requestedClasses, msgs, libraryName, customNames);

        // Sorted copy of the analyzed wrappers, so the output order does not depend on Hashtable
        // iteration order.
        Vector model = new Vector();

        Enumeration clSet;

        // sort the analyzed classes by name
        for (clSet = classesAnalyzed.elements(); clSet.hasMoreElements(); )
        {
            TypeWrapper tw = (TypeWrapper)clSet.nextElement();

            String name = tw.wrappedClass.getName();

            // Insertion sort by class name: with model [A, C], B is inserted at index 1 because B
            // < C; D never breaks the loop, so i equals the size and it is appended.
            int i = 0;

            for (; i < model.size(); i++)
            {
                String eName = ((TypeWrapper)model.elementAt(i)).wrappedClass.getName();
                if (name.compareTo(eName) < 0)
                {
                    model.insertElementAt(tw, i);
                    break;
                }
            }
            // Equal names never compare less, so a tie goes after the existing entry.
            if (i == model.size())
                model.addElement(tw);
        }

        if (mapAll)
        {
            for (clSet = model.elements(); clSet.hasMoreElements(); )
            {
                TypeWrapper wrapper = (TypeWrapper)clSet.nextElement();
                wrapper.saveNameMappings();
            }
        }

        if (msgs != null)
        {
            msgs.setText(Messages.translate(Messages.CREATING_TYPE_LIB, libraryName));
        }
        else
        {
            System.out.println(Messages.translate(Messages.CREATING_TYPE_LIB, libraryName));
        }

        // construct the filename
        String outputIdlFile = libraryName;
        // The suffix is appended only when libraryName does not already end with it.
        if (!libraryName.endsWith(decodeString("")))
            outputIdlFile += decodeString("");

        File fileToCreate = new File(outputDir, outputIdlFile);

        // open the file stream for writing the type library description
        PrintStream stream = new PrintStream(new FileOutputStream(fileToCreate));

        // now generate the type library source
        stream.println("");
        stream.println(decodeString("") + typelibUuid + decodeString(""));
        stream.println(decodeString(""));

        String bufStr = libraryName + decodeString("") + requestedClasses + decodeString("");
        // Long headers are shortened: for a length L of 300, diff is 60 and requestedClasses loses
        // its last 60 characters before the marker is appended; if requestedClasses is 60
        // characters or shorter, bufStr is left as it is.
        if (bufStr.length() >= 255)
        {
            int diff = bufStr.length() - 240;
            if (requestedClasses.length() - diff > 0)
            {
                String reducedString = requestedClasses.substring(0, requestedClasses.length() - diff) + decodeString("");
                bufStr = libraryName + decodeString("") + reducedString + decodeString("");
            }
        }
        stream.println(decodeString("") + bufStr + decodeString(""));
        stream.println("");
        stream.println(decodeString("") + libraryName + decodeString("") );
        stream.println(decodeString(""));
        stream.println("");

        // declare all of the coclasses
        stream.println(decodeString(""));
        // Three separate passes over all classes, so every type declaration precedes every
        // interface, which precedes every member block.
        for (clSet = model.elements(); clSet.hasMoreElements(); )
        {
            TypeWrapper wrapper = (TypeWrapper)clSet.nextElement();
            wrapper.writeTypeDeclaration(stream);
        }
        stream.println("");

        // declare all of the base interfaces
        for (clSet = model.elements(); clSet.hasMoreElements(); )
        {
            TypeWrapper wrapper = (TypeWrapper)clSet.nextElement();
            wrapper.writeIdlInterface(stream);
        }
        // declare all of the members of leaf interfaces
        for (clSet = model.elements(); clSet.hasMoreElements(); )
        {
            TypeWrapper wrapper = (TypeWrapper)clSet.nextElement();
            wrapper.writeMembers(stream);
        }

        // open the second output file
        fileToCreate = new File(outputDir, decodeString(""));
        // The second file has a fixed name, so each run overwrites it in outputDir.
        PrintStream secondStream = new PrintStream(new FileOutputStream(fileToCreate));

        // A custom line ending, when one is set, is recorded at the top of the second file.
        if (!TypeWrapper.lineEnding.equals(""))
            secondStream.println(decodeString("") + TypeWrapper.lineEnding + "");

        secondStream.println(decodeString(""));
        secondStream.println(decodeString(""));
        secondStream.println("");

        secondStream.println(decodeString(""));
        secondStream.println(decodeString(""));
        secondStream.println(decodeString(""));

        // define the IIDs of all classes except the struct classes
        for (clSet = model.elements(); clSet.hasMoreElements(); )
        {
            // Struct classes are skipped here and handled by the stub pass below.
            TypeWrapper wrapper = (TypeWrapper)clSet.nextElement();
            if (!structClasses.contains(wrapper.wrappedClass))
                secondStream.println(decodeString("") + wrapper.wrappedClass.getName() + decodeString("") + TypeWrapper.formatGuid(wrapper.getIid()) + decodeString(""));
        }

        if (structClasses.size() > 0)
        {
            for (clSet = model.elements(); clSet.hasMoreElements(); )
            {
                TypeWrapper wrapper = (TypeWrapper)clSet.nextElement();
                if (structClasses.contains(wrapper.wrappedClass))
                    wrapper.writePropertyStubs(secondStream, stream, typelibUuid);
            }
        }

        secondStream.println(decodeString(""));
        secondStream.println(decodeString(""));
        secondStream.println(decodeString(""));
        secondStream.println(decodeString(""));
        secondStream.println("");
        secondStream.println(decodeString(""));
        secondStream.println(decodeString(""));
        secondStream.println(decodeString(""));
        secondStream.println("");

        secondStream.println(decodeString(""));
        secondStream.println(decodeString(""));
        secondStream.println(decodeString(""));
        secondStream.println(decodeString(""));
        secondStream.println(decodeString(""));
        secondStream.println("");

        secondStream.println(decodeString(""));
        secondStream.println(decodeString(""));
        secondStream.println(decodeString(""));
        secondStream.println(decodeString(""));
        secondStream.println(decodeString(""));
        secondStream.println("");

        // Both files are closed only after the stub pass, since it writes to each of them.
        stream.println("");
        stream.close();
        secondStream.close();

        // create com-wrappers for all of the required classes
        for (clSet = model.elements(); clSet.hasMoreElements(); )
        {
            // Wrappers are generated after both description files are closed; any of them may set
            // TypeWrapper.nonCompiling.
            TypeWrapper wrapper = (TypeWrapper)clSet.nextElement();
            wrapper.generateWrapper(msgs, outputDir);
        }

        String statusMsg;

        // The warning text is added only when some wrapper flagged a problem during this run.
        if (TypeWrapper.nonCompiling)
        {
            statusMsg = libraryName + decodeString("") + decodeString("");
            statusMsg += Messages.THERE_WERE_WARNINGS;
        }
        else
            statusMsg = libraryName + decodeString("");

        if (msgs != null)
        {
            msgs.setText(statusMsg);
        }
        else
        {
            System.out.println(statusMsg);
        }
    }

    /**
     * Each character is XORed with a key that cycles by position through 'a', '}', '|', 26 and
     * ';', so position 5 uses 'a' again; XOR undoes itself, so applying this twice returns the
     * input.
     */
    private static String decodeString(String encoded)
    {
      char[] chars = encoded.toCharArray();
      for (int i = 0, n = chars.length; i < n; i++) 
      {
          int c;
          switch (i % 5) 
          {
          case 0:  
            c = 'a'; 
            break;
          case 1:  
            c = '}'; 
            break;
          case 2:  
            c = '|'; 
            break;
          case 3:  
            c = 26;  
            break;
          default: 
            c = ';';
            break;
          }
          // Compound assignment narrows the int result back to char.
          chars[i] ^= c;
      }
      return new String(chars);
    }

    
}
