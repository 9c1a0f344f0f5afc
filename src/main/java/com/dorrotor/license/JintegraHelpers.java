/*
 * Holds static state and utilities for the licence code. The licence resource is found and opened
 * through this class's loader. serializedData must be filled before loadSerialized turns it into
 * the lookup table, and register sets the passphrase that transformText reads at call time. The
 * table and the passphrase are static fields that every caller shares without synchronisation.
 * parseVersion and the class-path search are standalone utilities.
 */
package com.dorrotor.license;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Helpers of the licence package: where the licence is, the keyed transform, the table the
 * licence file carries, version numbers and file lookup.
 */
class JintegraHelpers {

	protected static final String fileSeparator = File.separator;

	// What the licence file carries, as Acme.Crypto.a.a returned it
	protected static byte[] serializedData;

	// The name of the licence resource (hidden, like every name of this package)
	private static final String licenseResource = "";

	/**
	 * Used as it stands until register replaces it; each transformText call reads the current
	 * value.
	 */
	private static String passphrase = "";
	/**
	 * loadSerialized replaces this table wholesale; until then lookup returns null for every key.
	 */
	private static Hashtable table = new Hashtable();

	private JintegraHelpers() {
	}

	/** The URL of the licence resource, or null when there is none. */
	protected static String getResourceUrl() {
		URL url = JintegraHelpers.class.getClassLoader().getResource(licenseResource);
		return url == null ? null : url.toString();
	}

	/** Opens the licence resource; null when there is none. */
	protected static InputStream openResourceStream() {
		return JintegraHelpers.class.getClassLoader().getResourceAsStream(licenseResource);
	}

	/** Sets the passphrase that keys {@link #transformText}. */
	protected static void register(String passphrase) {
		JintegraHelpers.passphrase = passphrase;
	}

	/** The keyed one-way transform: SHA-1 of passphrase and text, as hex digits. */
	protected static String transformText(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			// The passphrase bytes go in before the text, so the same text under different
			// passphrases gives different digests.
			md.update(passphrase.getBytes("UTF-8"));
			return com.dorrotor.license.Acme.Crypto.a.c(md.digest(text.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new LicenseException(e.toString());
		}
	}

	/** Reads the table that serializedData holds; only for the licence package's own classes. */
	protected static void loadSerialized(Object caller) {
		// Only LicenseLoader implementers may load the table; any other caller gets a
		// LicenseException carrying String.valueOf(caller).
		if (!(caller instanceof LicenseLoader)) {
			throw new LicenseException(String.valueOf(caller));
		}
		try {
			// A null or empty serializedData fails here, and that failure, like any read failure,
			// is rethrown as LicenseException.
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(serializedData));
			// The stream must hold a Hashtable; any other object fails this cast, and the catch
			// below turns that into a LicenseException.
			table = (Hashtable) in.readObject();
			in.close();
		} catch (Exception e) {
			throw new LicenseException(e.toString());
		}
	}

	/** The value of that key in the table read by {@link #loadSerialized}, or null. */
	protected static String lookup(String key) {
		// The stored values must be Strings; any other value type throws ClassCastException here.
		return (String) table.get(key);
	}

	/**
	 * Turns version text ("2.1.3") into a number that compares as the versions do: the leading
	 * digits of its first three dot-separated parts, each below 1000; a missing part counts 0.
	 */
	protected static int parseVersion(String text) {
		// Each part shifts the total three decimal digits left: "2.1.3" gives (2*1000+1)*1000+3 =
		// 2001003, and "2.1" is padded by the loop below to 2001000, so 2.1 sorts before 2.1.3.
		int version = 0;
		int parts = 0;
		StringTokenizer st = new StringTokenizer(text, ".");
		while (parts < 3 && st.hasMoreTokens()) {
			String part = st.nextToken();
			int n = 0;
			// Only leading digits count: "3beta" gives 3, and a part starting with a letter, such
			// as "rc1", gives 0.
			for (int i = 0; i < part.length() && Character.isDigit(part.charAt(i)); i++) {
				n = n * 10 + Character.digit(part.charAt(i), 10);
			}
			// Taking n % 1000 keeps each part to three digits, so 1234 counts as 234, and the
			// largest total, 999999999, fits in an int.
			version = version * 1000 + n % 1000;
			parts++;
		}
		// Missing parts still shift by 1000, so "2" becomes 2000000 and stays comparable with
		// "2.0.1", which is 2000001.
		for (; parts < 3; parts++) {
			version *= 1000;
		}
		return version;
	}

	/** The directory of the class path (a directory entry, or a jar's directory) that holds the file, or null. */
	protected static String findDirectoryContaining(String file) {
		// Class-path entries are tried in order and the first match wins; a jar or other file
		// entry is checked through its parent directory, and relative entries resolve against the
		// working directory.
		StringTokenizer st = new StringTokenizer(System.getProperty("java.class.path"), File.pathSeparator);
		while (st.hasMoreTokens()) {
			File entry = new File(st.nextToken()).getAbsoluteFile();
			File dir = entry.isDirectory() ? entry : entry.getParentFile();
			if (dir != null && new File(dir, file).exists()) {
				return dir.getPath();
			}
		}
		return null;
	}

	/** The absolute path of the file, as given or in a class path directory; null if it is in neither. */
	protected static String resolveFilePath(String file) {
		// A file that exists as given, relative to the working directory, wins over any copy on
		// the class path.
		File f = new File(file);
		if (f.exists()) {
			return f.getAbsolutePath();
		}
		String dir = findDirectoryContaining(file);
		return dir == null ? null : dir + fileSeparator + file;
	}

	protected static void logError(Throwable t) {
		// The trace goes to standard error only, and the caller carries on after it.
		t.printStackTrace();
	}
}
