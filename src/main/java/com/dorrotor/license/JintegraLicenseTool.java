/*
 * Command-line tool that inspects and edits licensing data kept inside jar archives and in
 * plain-text license files. main builds an instance and passes the arguments to process, which
 * picks an action by comparing the first argument with decoded command names. The actions list
 * license records loaded through JintegraLicenseManager, add an entry to a jar, or rewrite a jar
 * without that entry. Jar edits are written to a temporary jar beside the original, which copyFile
 * then copies back over the original before deleting it. Every message and every file or entry
 * name comes from decodeString, and most fatal conditions print messages and end the JVM with
 * System.exit(0).
 */
package com.dorrotor.license;

import com.lantelio.jintegra.Version;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

/**
 * The constructor is protected, so outside the package and its subclasses an instance is only made
 * through main, which runs one command on one instance.
 */
public class JintegraLicenseTool implements LicenseLoader {

	protected static final String encodedLiteral1 = "";
	protected static final String encodedLiteral2 = "";
	protected static final String encodedLiteral3 = "";
	protected static final String encodedLiteral4 = "";
	protected static final String encodedLiteral5 = "";
	protected static final String encodedLiteral6 = "";
	protected static final String encodedLiteral7 = "";
	protected static final String encodedLiteral8 = "";
	protected static final String encodedLiteral9 = "";
	protected static final String encodedLiteral10 = "";
	protected static final String encodedLiteral11 = "";
	protected static final String encodedLiteral12 = "";
	protected static final String encodedLiteral13 = "";
	protected static final String encodedLiteral14 = "";
	protected static final String encodedLiteral15 = "";
	protected static final String encodedLiteral16 = "";
	protected static final String encodedLiteral17 = "";
	protected static final String encodedLiteral18 = "";
	protected static final String encodedLiteral19 = "";
	protected static final String encodedLiteral20 = "";
	protected static final String encodedLiteral21 = "";
	protected static final String encodedLiteral22 = "";
	protected static final String encodedLiteral23 = "";
	protected static final String encodedLiteral24 = "";
	/**
	 * Directory named by a system property whose key passes through decodeString; extractJarEntry
	 * writes its extracted file here. It is read once per instance, at construction.
	 */
	protected String tempDir = System.getProperty(decodeString(""));

	protected JintegraLicenseTool() {}
	
	/**
	 * Forwards straight to process, so any unchecked exception from an action reaches the caller,
	 * which for main is its catch block.
	 */
	protected void execute(String[] args) {
		process(args);

	}

	/**
	 * Tests args[0] against five decoded command names in turn; the first match runs and returns,
	 * and an unmatched name is printed with one more message. An optional args[1] names a single
	 * jar; without it the action runs on two fixed jar names, one after the other.
	 */
	private void process(String[] args) {
		// With no arguments args[0] is never read, so the usage message is the only effect.
		int count=args.length;			
		if (count == 0) {
			System.err.println(decodeString(""));
			return;
		}
		
		// Listing command: each jar to be listed must already hold the license entry, as checked
		// by hasJarEntry, and a missing one ends the command after two messages.
		if (args[0].equals(decodeString(""))) {
			printVersion();
			count = args.length;
			if (count == 2) {
				System.err.println(decodeString("")+args[1]+decodeString(""));
				if (!hasJarEntry(args[1])) {
					System.err.println(decodeString("")+args[1]+"");
					System.err.println(decodeString(""));					
					return;
				}
			} else {
				System.err.println(decodeString(""));
				if (!hasJarEntry(decodeString(""))) {
					System.err.println(decodeString(""));
					System.err.println(decodeString(""));					
					return;
				}
				System.err.println(decodeString(""));
				if (!hasJarEntry(decodeString(""))) {
					System.err.println(decodeString(""));
					System.err.println(decodeString(""));				
					return;
				}
			}

			try {

				// Loading fills shared state that Container exposes; the list is fetched under a
				// decoded key and cast, so a value of another type makes the cast throw and a null
				// value fails at v.size, both landing in the catch below.
				JintegraLicenseManager manager = new JintegraLicenseManager();

				manager.loadLicenseData();
				SecureVector v = (SecureVector)Container.getValue(decodeString(""));
				
				System.err.println();
				System.err.println(decodeString(""));
				System.err.println(decodeString(""));
				
				// SecureVector takes this object as the first argument of both size and elementAt;
				// every element is cast to JintegraProductSpecificLicenseImpl and printed,
				// followed by one more decoded line.
				for (int x=0;x < v.size(this);x++) {
					JintegraProductSpecificLicenseImpl info = (JintegraProductSpecificLicenseImpl)v.elementAt(this, x);
										
					printLicenseInfo(info);
					System.err.println(decodeString(""));
				}
			}
			catch (Exception e) {
				// Any failure while loading, casting or printing gives two lines and ends the JVM
				// with exit status 0.
				System.err.println(decodeString(""));
				System.err.println(decodeString(""));
				System.exit(0);
			}
			return;
		}
		
		// This command and the next only print two fixed messages and change nothing.
		if (args[0].equals(decodeString(""))) {
			System.err.println(decodeString(""));
			System.err.println(decodeString(""));
			return;
		}

		if (args[0].equals(decodeString(""))) {
			System.err.println(decodeString(""));
			System.err.println(decodeString(""));
			return;
		}

		// Add command: rebuildJar puts the entry into the jar, then deleteTempFile removes a file
		// resolved from a decoded name; with no jar argument the deletion runs only after both
		// fixed jars are rebuilt.
		if (args[0].equals(decodeString(""))) {
			try {
				printVersion();
				System.err.println(decodeString(""));				
				
				if (args.length == 2) {
					System.err.println(decodeString("")+ args[1] +decodeString(""));
					rebuildJar(args[1]);
					deleteTempFile();
					System.err.println(decodeString(""));
					return;
				}
				System.err.println(decodeString(""));
				rebuildJar(decodeString(""));
				System.err.println(decodeString(""));
				rebuildJar(decodeString(""));
				deleteTempFile();
				System.err.println(decodeString(""));
			} catch (Exception e) {
				// Exceptions are printed with message and stack trace instead of ending the JVM; a
				// failure on the first of two jars means the second is not touched.
				System.err.println(decodeString("")+e.getMessage());
				e.printStackTrace();
			}
			return;
		}

		// Remove command: rewriteJar copies each jar without the license entry and replaces the
		// original; no deletion step follows.
		if (args[0].equals(decodeString(""))) {
			try {
				printVersion();
				System.err.println(decodeString(""));
				
				if (args.length == 2) {
					System.err.println(decodeString("")+ args[1]+decodeString(""));					
					rewriteJar(args[1]);
					return;
				}
				System.err.println(decodeString(""));
				rewriteJar(decodeString(""));
				System.err.println(decodeString(""));
				rewriteJar(decodeString(""));
			} catch (Exception e) {
				System.err.println(decodeString("")+e.getMessage());
				e.printStackTrace();
			}
			return;
		}
		// Reached only when args[0] matches none of the five names.
		System.err.println(decodeString("")+ args[0]);
		System.err.println(decodeString(""));
	}	

	
	/**
	 * Prints one license record. The expiration is a decimal count of milliseconds since the
	 * epoch, e.g. "86400000" is one day after it; a non-numeric value makes Long.parseLong throw
	 * out of this method, which process handles as a loading failure.
	 */
	private void printLicenseInfo(JintegraProductSpecificLicenseImpl info) {
		System.err.println(decodeString("") + info.longName);
		System.err.println(decodeString("") + info.license.licenseId);
		// The version line comes from Version.getVersion(), so it is the same for every record.
		System.err.println(decodeString("") + Version.getVersion());
		System.err.println(decodeString("") + info.licensee);
		System.err.println(decodeString("") + info.owner);
		System.err.println(decodeString("") + info.license.type);
		// For one license type instanceCount is printed and also used by isExpired as a number of
		// days counted from the expiration time.
		if (info.license.type.equals(decodeString(""))) {
			System.err.println(decodeString("") + info.instanceCount + decodeString(""));
			if(isExpired(info.license.expiration, info.instanceCount)) {
				System.err.println(decodeString(""));
			}
		}

		java.util.Date expires = new java.util.Date(Long.parseLong(info.license.expiration));
		System.err.println(decodeString("") + DateFormat.getDateInstance(DateFormat.LONG).format(expires));
	}

	private void printVersion() {
		System.err.println(decodeString("") + Version.getVersion() + decodeString(""));
	}

	private boolean isExpired(String tm, int days) {
		// true once more than the given number of days have passed since the given time,
		// or when the time can't be parsed
		try {
			java.util.Date d = new java.util.Date(Long.parseLong(tm));
			// number of seconds between that time and now
			long diff = (new java.util.Date().getTime() - d.getTime()) / 1000L;
			
			// The limit is computed in int, so for days above 24855 it wraps before the
			// comparison. Example: days 30 gives 2592000 seconds; a time 31 days ago gives diff of
			// about 2678400, so the result is true.
			if (diff > (days*24*60*60))
				return true;
		}
		catch (NumberFormatException e) {
			return true;
		}
		
		// A difference exactly at the limit, or a time in the future where diff is negative, gives
		// false.
		return false;
	}
	
	/**
	 * Catches any exception escaping execute and prints it; the JVM then ends normally unless
	 * process already called System.exit.
	 */
	public static void main(String[] args ) {
		try {
			JintegraLicenseTool f = new JintegraLicenseTool();
			f.execute(args);
			f=null;
		}
		catch (Exception e) {
			System.err.println(decodeString(""));
			System.err.println(decodeString("") + e.getMessage());
			e.printStackTrace();
		}
	}
	

	/**
	 * Removes the block belonging to productName from a license file: lines are copied to a
	 * temporary file in the same directory, then the original is deleted and the temporary file
	 * renamed over it. A directory that cannot be found ends the JVM before anything is read.
	 */
	private void removeLicenseEntry(String productName) throws FileNotFoundException, IOException {
		String path = JintegraHelpers.findDirectoryContaining(decodeString(""));
		if (null == path) {
			System.err.println(decodeString(""));
			System.err.println(decodeString(""));			
			System.exit(0);
		}
		
		// The line to find is the product name between two decoded pieces and must equal a whole
		// line exactly.
		String lineToFind = decodeString("") + productName + "" + decodeString("");
		
		File f = new File(path + JintegraHelpers.fileSeparator + decodeString(""));
		
		FileInputStream in = new FileInputStream(f);
		BufferedInputStream bin = new BufferedInputStream(in);
		BufferedReader reader = new BufferedReader(new InputStreamReader(bin));
		
		File tempF = new File(path+JintegraHelpers.fileSeparator+decodeString(""));
		

		// A temporary file left from an earlier run is removed so the copy starts empty.
		if (tempF.exists()) {
			tempF.delete();
		}
		tempF.createNewFile();
		
		FileOutputStream out = new FileOutputStream(tempF);
		FilterOutputStream bout = new BufferedOutputStream(out);
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(bout));
		
        String line2;
		boolean found = false;
        boolean recordLoop = true;
        // copies every line except the matching entry, up to and excluding its closing line
        while( null != (line2=reader.readLine())) {
            if (line2.equals(lineToFind)) {
            	found=true;
            	recordLoop=false;
            }
            if (recordLoop) {
            	writer.write(line2+ "\n",0,line2.length()+1);       	
            }
            // The test comes after the write, so the closing line is dropped too and copying
            // resumes after it; e.g. lines A, start, x, end, B give A, B.
            recordLoop |= line2.equals(decodeString(""));
        }
        
		// Streams are flushed and closed and their references dropped before System.gc, and only
		// then is the original deleted and the temporary file renamed.
		writer.flush();		
        
        reader.close();
        bin.close();
        in.close();
        
        out.close();
        bout.close();
        writer.close();
        
        in = null;
        out = null;
        bin = null;
        bout = null;
        reader = null;        
        writer = null;
        System.gc();

        f.delete();
        tempF.renameTo(f);
        
		// This check runs after the replacement, so an unmatched product still leaves a rewritten
		// file holding every line, each ended with \n.
		if (found == false) {
			System.err.println(decodeString("") + productName + decodeString(""));
			System.err.println(decodeString(""));
			System.exit(0);
		}
		
		System.err.println(decodeString("") + productName + decodeString(""));		
	}
	
	private void rewriteLicenseFile() throws FileNotFoundException, IOException {
		String path = JintegraHelpers.findDirectoryContaining(decodeString(""));
		if (null == path) {
			System.err.println(decodeString(""));
			System.err.println(decodeString(""));			
			System.exit(0);
		}
		
		Vector removedEntries = new Vector();
		String compatibilityTag=null;
		
		File f = new File(path + JintegraHelpers.fileSeparator + decodeString(""));
		if (!f.exists()) {
			System.err.println(decodeString(""));
			System.err.println(decodeString(""));
			System.err.println(decodeString(""));				
			System.exit(0);
		}
		
		FileInputStream in = new FileInputStream(f);
		BufferedInputStream bin = new BufferedInputStream(in);
		BufferedReader reader = new BufferedReader(new InputStreamReader(bin));
        
        int lineNumber = 1;
        boolean foundLicense = false;
        // Fields fill as matching prefixed lines appear, each stored with a decoded prefix in
        // front; a block is recorded only when its closing line is read, so a block whose closing
        // line never appears is not kept.
        ProdSnippetInfo current = new ProdSnippetInfo();

		String line;
        while ((line = reader.readLine()) != null) {
        	
        	// Line numbers start at 1, so this keeps the third line of the source file.
        	if (lineNumber == 3)
       			compatibilityTag = line;
       			
        	if (startsWith(decodeString(""), line)) {
                current.header = decodeString("") + line;
            	foundLicense = true;
            }

        	if (startsWith(decodeString(""), line)) {
                current.secondLine = decodeString("") + line;        	
            }

            if (startsWith(decodeString(""), line)) {
                current.thirdLine = decodeString("") + line;
            }

            if (startsWith(decodeString(""), line)) {
                current.fourthLine = decodeString("") + line;
            }

            if (line.equals(decodeString(""))) {
                current.footer = decodeString("")+line;
                removedEntries.addElement(current);
                current = new ProdSnippetInfo();                
            }
            
            lineNumber++;
        }

        // foundLicense only tracks header lines; with none, three messages print and the JVM ends
        // before the target file is opened.
        if (!foundLicense) {
			System.err.println(decodeString(""));
			System.err.println(decodeString(""));
			System.err.println(decodeString(""));				
			System.exit(0);
        }
      
		// The target file is located separately from the source, by a second decoded name.
		path = JintegraHelpers.findDirectoryContaining(decodeString(""));
		if (null == path) {
			System.err.println(decodeString(""));
			System.err.println(decodeString(""));			
			System.exit(0);
		}
		
		f = new File(path + JintegraHelpers.fileSeparator + decodeString(""));
		FileInputStream in2 = new FileInputStream(f);
		BufferedInputStream bin2 = new BufferedInputStream(in2);
		BufferedReader reader2 = new BufferedReader(new InputStreamReader(bin2));
		
		File tempF = new File(path+JintegraHelpers.fileSeparator+decodeString(""));

		if (tempF.exists()) {
			tempF.delete();
		}
		tempF.createNewFile();
		
		FileOutputStream out = new FileOutputStream(tempF);
		FilterOutputStream bout = new BufferedOutputStream(out);
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(bout));
		
		// While startWriting is false, target lines are skipped up to and including the next
		// closing line; writtenOut records that a collected block has already replaced a target
		// block, which stops insertion at the marker line.
		boolean startWriting=true;
        boolean writtenOut=false;
		lineNumber = 1;
        
        while ((line = reader2.readLine()) != null) {
        	boolean cont;
        	if (lineNumber == 9) {
        		// line 9 of this file has to match line 3 of the first file
        		if (line.equals(compatibilityTag) == false) {
        			System.err.println(decodeString(""));
        			System.err.println(decodeString(""));
        			System.err.println(decodeString(""));
  					System.err.println(decodeString(""));
  					System.err.println(decodeString(""));
        			writer.flush();		
        			out.close();
        			bout.close();
        			writer.close();
                    
                    writer = null;
                    bout = null;
                    out = null;
                    System.gc();
        			tempF.delete();
        			System.exit(0);
        		}
        		cont=startsWith(decodeString(""), line);
        	}
        	else {
            	cont=startsWith(decodeString(""), line);
        	}
        	
        	if (cont) {
        		// Matching compares the whole target line with the stored header including its
        		// prefix. On a match the block is written with \n appended to each stored field,
        		// and startWriting turns off, so the target's own copy of the block is skipped.
        		for (int find = 0;find < removedEntries.size();find++) {        		
        			ProdSnippetInfo next = (ProdSnippetInfo)removedEntries.elementAt(find);
        			if (next.header.equals(line)) {
        				writtenOut=true;
        				startWriting=false;
        				next.header += "\n";
        				next.secondLine += "\n";
        				next.thirdLine += "\n";
        				next.fourthLine += "\n";
        				next.footer += "\n";
        				writer.write(next.header,0,next.header.length());
        				writer.write(next.secondLine,0,next.secondLine.length());
        				writer.write(next.thirdLine,0,next.thirdLine.length());
        				writer.write(next.fourthLine,0,next.fourthLine.length());
        				writer.write(next.footer,0,next.footer.length());
        				next.dirty=true;
        			}
        		}
            }

            // At the marker line, while no block has replaced a target block, every collected
            // block not yet written is written before the marker line itself is copied below.
            if (line.equals(decodeString(""))) {
            	if (writtenOut==false) {
            		for (int find = 0;find<removedEntries.size();find++) {        		
            			ProdSnippetInfo next = (ProdSnippetInfo)removedEntries.elementAt(find);
            			if (next.dirty==false) {
            				next.header += "\n";
            				next.secondLine += "\n";
            				next.thirdLine += "\n";
            				next.fourthLine += "\n";
            				next.footer += "\n";
            				writer.write(next.header,0,next.header.length());
            				writer.write(next.secondLine,0,next.secondLine.length());
            				writer.write(next.thirdLine,0,next.thirdLine.length());
            				writer.write(next.fourthLine,0,next.fourthLine.length());
            				writer.write(next.footer,0,next.footer.length());
            			}
            		}
            	}
            }

            // Each copied line ends with a single \n, so the output uses \n line endings whatever
            // the input used.
            if (startWriting) {
            	line +="\n";
            	writer.write(line,0,line.length());	
            }
            else if (line.equals(decodeString(""))) {
            	startWriting=true;
            }
            
            lineNumber++;
        }

		// All readers and the writer are closed before the temporary file replaces the target; the
		// source file is only read.
		writer.flush();		
        
        reader2.close();
        bin2.close();
        in2.close();

        out.close();
        bout.close();
        writer.close();
        reader.close();
        bin.close();
        in.close();
        
        reader = null;
        writer = null;
        in = null;
        bin = null;
        out = null;
        bout = null;
        reader2 = null;
        in2 = null;
        bin2 = null;
        current = null;

        System.gc();

        f.delete();
        tempF.renameTo(f);
	}

	
	
	/**
	 * Unlike String.startsWith, a pattern as long as or longer than str gives false, so a line
	 * equal to the pattern does not count; e.g. pattern "ab" gives false for "ab" and true for
	 * "abc".
	 */
	private boolean startsWith(String pattern,String str) {
        if (pattern.length() >= str.length()) {return false;}
        if (str.substring(0,pattern.length()).equals(pattern)) {return true;}
        return false;
    }
	
	/**
	 * Copies one decoded entry out of the jar to a file in tempDir, 1024 bytes at a time. A jar
	 * path that cannot be resolved, or a jar without the entry, prints messages and ends the JVM;
	 * other exceptions are rethrown unchanged.
	 */
	private void extractJarEntry(String jarFilename) throws Exception {
		try {
			String jarFileName = null;
			JarFile jar = null;
			File file = null;
			JarEntry entry = null;
			File outFile = null;
			FileOutputStream fileOut = null;
			InputStream inputStream = null;
			
			jarFileName = JintegraHelpers.resolveFilePath(jarFilename);
			if (jarFileName == null) {
				System.err.println(decodeString("") + jarFilename + decodeString(""));
				System.err.println(decodeString("")+jarFilename+decodeString(""));
				System.err.println(decodeString(""));
				System.err.println(decodeString(""));
				System.exit(0);
			}
			
			file = new File(jarFileName);
			jar = new JarFile(file);
			
			entry = jar.getJarEntry(decodeString(""));
			if (entry == null) {
				System.err.println(decodeString("")+jarFilename);
				System.err.println(decodeString(""));
				System.err.println(decodeString(""));
				System.exit(0);
			}
			
			// FileOutputStream truncates, so an existing file of that name is overwritten.
			outFile = new File(tempDir+JintegraHelpers.fileSeparator+decodeString(""));
			fileOut = new FileOutputStream(outFile);
			inputStream = jar.getInputStream(entry);
			byte[] buf = new byte[1024];
			int read;
			while ((read = inputStream.read(buf)) != -1)
				fileOut.write(buf, 0, read);
			
			jar.close();
			jar = null;
			
			inputStream.close();
			inputStream = null;
			fileOut.flush();
			fileOut.close();
			fileOut = null;
		} catch(Exception e) {
			throw e;
		}
	}
	
	/**
	 * Deletes up to two files resolved from decoded names, skipping any name resolveFilePath
	 * cannot resolve or whose file does not exist.
	 */
	private void deleteTempFiles() {
    	String tempFileName = JintegraHelpers.resolveFilePath(decodeString(""));
    	if (tempFileName != null) {
    		File tempFile = new File(tempFileName);
    		if (tempFile.exists())
    			tempFile.delete();
    	}
    	
    	tempFileName = JintegraHelpers.resolveFilePath(decodeString(""));
    	if (tempFileName != null) {
    		File tempFile = new File(tempFileName);
    		if (tempFile.exists())
    		tempFile.delete();
    	}
    }
	
    /**
     * Deletes one file resolved from a decoded name, doing nothing when it cannot be resolved or
     * does not exist.
     */
    private void deleteTempFile() {
    	String tempFileName = JintegraHelpers.resolveFilePath(decodeString(""));
    	if (tempFileName != null) {
    		File tempFile = new File(tempFileName);
    		if (tempFile.exists())
    		tempFile.delete();
    	}
    }
    
    /**
     * A jar that already holds the entry is not touched: two lines print and the JVM ends.
     * Otherwise the jar is rebuilt with the entry added; a ZipException gets an extra message
     * naming the jar before it is rethrown.
     */
    private void rebuildJar(String jarFileName) throws Exception  {
		try {
			if (hasJarEntry(jarFileName)) {
				System.err.println(decodeString("")+jarFileName);
				System.err.println(decodeString(""));
				System.exit(0);
			}
			
			copyJarSkippingEntry(jarFileName);
		} catch(ZipException e) {
			System.err.print(decodeString("") + jarFileName + decodeString(""));
			System.err.println(decodeString(""));
			throw e;
		}  catch(Exception e) {
			throw e;
		}
    }
    
    /**
     * Returns true only when the jar opens and holds the decoded entry; any exception while
     * opening or looking it up gives false, while an unresolvable path ends the JVM instead of
     * returning.
     */
    private boolean hasJarEntry(String jarFileName) {
    	try {
    		JarFile jar = null;
    		File file = null;
    		JarEntry entry = null;
    		
    		String resolvedName = JintegraHelpers.resolveFilePath(jarFileName);
    		if (resolvedName == null) {
    			System.err.println(decodeString("")+jarFileName+decodeString(""));
    			System.err.println(decodeString("")+jarFileName+decodeString(""));
				System.exit(0);
    		}
    		
    		file = new File(resolvedName);
    		jar = new JarFile(file);

    		entry = jar.getJarEntry(decodeString(""));
    		if (entry != null)
    			return true;
    		
    	} catch(Exception e) {
    		return false;
    	}
    	return false;
    }
    
    /**
     * Writes a new jar named after the original plus a decoded suffix: first the entry read from
     * the resolved file, then every existing entry whose name differs from that entry, so an older
     * copy is replaced rather than duplicated. copyFile then puts the result over the original.
     */
    private void copyJarSkippingEntry(String jarFileNameInput) throws Exception {
    	try {
	    	System.gc();
	    	String jarFileName = JintegraHelpers.resolveFilePath(jarFileNameInput);
    		if (jarFileName == null) {
	    		System.err.println(decodeString("")+jarFileNameInput+decodeString(""));
	    		System.err.println(decodeString("")+jarFileNameInput+decodeString(""));
				System.exit(0);
    		}

    		File file = new File(jarFileName);
    		File tempFile = new File(jarFileName+decodeString(""));
    			
    		String entryFileName = JintegraHelpers.resolveFilePath(decodeString(""));
			if (null == entryFileName) {
				System.err.println(decodeString(""));
				System.err.println(decodeString(""));			
				System.exit(0);
			}
				
			File inFile = new File(entryFileName);

    		JarFile jarFile = new JarFile(file);
    		jarFile.getManifest();
    		  	
	    	JarOutputStream jarOut = new JarOutputStream(new FileOutputStream(tempFile));

	    	byte[] buf = new byte[1024];

	    	// the new entry is written first, taken from the file found above
	    	FileInputStream fileIn = new FileInputStream(inFile);
	    	// Putting the added entry first means it precedes all copied entries in the new jar.
	    	jarOut.putNextEntry(new JarEntry(decodeString("")));
	    	int read;
	    	while ((read = fileIn.read(buf)) != -1) {
	    		jarOut.write(buf, 0, read);
	    	}
	    	fileIn.close();

			Enumeration entries = jarFile.entries();
				
			while (entries.hasMoreElements()) {
			    ZipEntry entry = (JarEntry)entries.nextElement();
			    if (!entry.getName().equals(decodeString(""))) {
			    	InputStream is = jarFile.getInputStream(entry);
					
					// The original entry objects are reused, so names and stored metadata carry
					// over; each entry's input stream is read to its end before the next entry
					// starts.
					jarOut.putNextEntry(entry);
					
					while ((read = is.read(buf)) != -1) {
						jarOut.write(buf, 0, read);
					}
			    }				    
			}
			
			jarOut.close();
			jarOut=null;
			
			jarFile.close();
			jarFile=null;
			
			copyFile(jarFileNameInput);
    	} catch (Exception e) {
    		throw(e);
    	}
    }

	// copies the temporary jar back over the original one, then deletes the temporary jar
	private void copyFile(String jarFileName) throws Exception{
    	// Both paths go through resolveFilePath, the source being the jar name with the decoded
    	// suffix used for the temporary jar. Bytes are copied rather than renamed, so the original
    	// file is overwritten in place before the temporary jar is deleted.
    	try {
			System.gc();

			String targetName = JintegraHelpers.resolveFilePath(jarFileName);
			String sourceName = JintegraHelpers.resolveFilePath(jarFileName+decodeString(""));
            FileInputStream fileIn = new FileInputStream(sourceName);
        	FileOutputStream fileOut = new FileOutputStream(targetName);
 
            byte[] buf = new byte[1024];
            int read;
 
			while ((read = fileIn.read(buf)) != -1) {
            	fileOut.write(buf, 0, read);
            }
			fileIn.close();
        	fileOut.close();

			fileIn = null;
			fileOut = null;
            System.gc();
            File file = new File(sourceName);
			
        	file.delete();            
    	} catch (Exception e) {
    		throw(e);
    	}
    }
    
    /**
     * Same copy-and-replace sequence as copyJarSkippingEntry but nothing is added, so the result
     * holds every entry except the decoded one; a jar without that entry is rewritten with the
     * same entries.
     */
    private void rewriteJar(String jarFileNameInput) throws Exception{
    	try {
        	System.gc();
            
            String jarFileName = JintegraHelpers.resolveFilePath(jarFileNameInput);
    		if (jarFileName == null) {
	    		System.err.println(decodeString("")+jarFileNameInput+decodeString(""));
	    		System.err.println(decodeString("")+jarFileNameInput+decodeString(""));
				System.exit(0);
    		}
			
    		File file = new File(jarFileName);
			JarFile jarFile = new JarFile(file);
			
    		File tempFile = new File(jarFileName+decodeString(""));
    			
	    	jarFile.getManifest();
	    	JarOutputStream jarOut = new JarOutputStream(new FileOutputStream(tempFile));

			byte[] buf = new byte[1024];

			Enumeration entries = jarFile.entries();
			while (entries.hasMoreElements()) {
			    ZipEntry entry = (JarEntry)entries.nextElement();
			    if (!entry.getName().equals(decodeString(""))) {
			    	
					InputStream is = jarFile.getInputStream(entry);
					
					jarOut.putNextEntry(entry);
					
					int read;
					while ((read = is.read(buf)) != -1) {
						jarOut.write(buf, 0, read);
					}
			    }				    
			}
			
			jarOut.close();
			jarOut=null;
        	
			jarFile.close();
			jarFile=null;
			
			copyFile(jarFileNameInput);
    	} catch (Exception e) {
    		throw(e);
    	}
    	
    }
    
    // reverses the XOR obfuscation applied to the string literals
    private static String decodeString(String s) {
    	// Each char is XORed with one of five keys chosen by its index mod 5; e.g. index 7 uses
    	// the third key since 7 % 5 = 2. XOR is its own inverse, so applying the method twice
    	// returns the input, and the output always has the input's length.
    	char[] chars = s.toCharArray();
    	char x;
    	int xorVal;
    	int i = 0;
    	int length = chars.length;
    	while (i < length) {
    		x = chars[i];
    		switch (i % 5) {
    		case 0 : xorVal = 126; break;
    		case 1 : xorVal = 43; break;
    		case 2 : xorVal = 113; break;
    		case 3 : xorVal = 78; break;
    		default : xorVal = 48;
    		}
    		x ^= xorVal;
    		chars[i++] = x;
    	}
    	return new String(chars);
    }

	/**
	 * One license block collected by rewriteLicenseFile: header, three following lines and closing
	 * line, each with its decoded prefix. dirty marks a block already written in place of a target
	 * block. The class is non-static, so each instance holds a reference to the enclosing tool.
	 */
	class ProdSnippetInfo {
		String header;
		String secondLine;
		String thirdLine;
		String fourthLine;
		String footer;
		boolean dirty;
	}

}
