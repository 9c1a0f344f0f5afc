/*
 * Command-line helper and library method that build a marshalled IDispatch object reference for a
 * given host and port, then Base64-encode it. Both main and get build identical string and
 * security bindings and the same reference, so a change to one should be mirrored in the other.
 * main also prints a moniker assembled around that reference. It copies a macro containing it to
 * the system clipboard unless a property disables that, and then exits the JVM.
 */
package com.lantelio.jintegra;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.IOException;

/**
 * Utility main class that prints on the console a moniker to connect to this JVM from COM.
 */

public class GetJvmMoniker{

	/**
	 * Prints a moniker for the given host and port.
	 */
	public static void main(String argv[]) throws Exception{

		String machine = null;

		// Exactly two arguments are required. Otherwise a message is printed and main returns
		// without calling System.exit.
		if( argv.length != 2 ){
			System.out.println(ErrorMessages.HOST_NAME_AND_PORT_NUMBER_MISSING);
			return;
		}

		machine = argv[0];
		// A non-numeric port makes new Integer throw NumberFormatException, which propagates out
		// of main.
		int portNumber = new Integer(argv[1]);

		StringBindings bindings = new StringBindings();
		// The network address binding is the machine name concatenated with the port number.
		bindings.addStringBinding(StringBindings.TAG_NETWORK_ADDRESS, machine +
			"" + portNumber + "");

		bindings.addSecurityBinding(0x0A, 0xFFFF, "");
		bindings.addSecurityBinding(0x00, 0x0000, "");

		MarshalStream s = new MarshalStream(true, null);

		StdObjRef.writeObjRef(s,
			ComConstants.IID_IDISPATCH,
			0x1000,
			0x00,
			7021788454466775370L,
			Jvm.objectId,
			ComConstants.ACTIVATOR_IPID,
			bindings);

		byte[] buf = s.getBytes();
		String ref = decode("") + Base64Encoder.encode(buf) +
			"";

		// Show the moniker:

		String moniker = decode("");
		moniker += (decode("") + machine + decode(""));
		moniker += (decode("") + portNumber + decode(""));
		moniker += (decode(""));
		moniker += (decode("") + ref + decode(""));
		moniker += (decode(""));
		moniker += (decode(""));
		System.out.println(moniker);

		String macro = decode("") + ref + decode("");
		macro += (decode(""));
		if( PropertyLookup.isClipboardCopyDisabled() ){
			System.out.println(decode(""));
		}else{
			// Uses the AWT system clipboard, so a headless environment makes this call throw.
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(macro), null);

			System.out.println(decode(""));
			if( Dispatch.controlFlag ){
				System.out.println(decode(""));
			}
		}
		// Ends the JVM immediately, even if other non-daemon threads are still running.
		System.exit(0);
	}

	/**
	 * Returns the encoded object reference for the given host and port.
	 */
	public static String get(String machine, int portNumber) throws IOException{

		StringBindings bindings = new StringBindings();
		bindings.addStringBinding(StringBindings.TAG_NETWORK_ADDRESS, machine +
			"" + portNumber + "");

		bindings.addSecurityBinding(0x0A, 0xFFFF, "");
		bindings.addSecurityBinding(0x00, 0x0000, "");

		MarshalStream s = new MarshalStream(true, null);

		StdObjRef.writeObjRef(s,
			ComConstants.IID_IDISPATCH,
			0x1000,
			0x00,
			7021788454466775370L,
			Jvm.objectId,
			ComConstants.ACTIVATOR_IPID,
			bindings);

		byte[] buf = s.getBytes();
		String ref = decode("") + Base64Encoder.encode(buf) +
			"";

		return ref;
	}

	/**
	 * XORs each character with one of five keys picked by its index modulo 5, so the
	 * transformation is its own inverse.
	 */
	private static String decode(String str){

		char crypt[] = str.toCharArray();
		int k;
		for( int i = 0; i < crypt.length; i++ ){
			switch (i % 5) {
			case 0:
				k = 0x3A;
				break;
			case 1:
				k = 0x44;
				break;
			case 2:
				k = 0x62;
				break;
			case 3:
				k = 0x26;
				break;
			default:
				k = 0x0A;
				break;
			}
			crypt[i] = ((char) (crypt[i] ^ k));
		}
		return new String(crypt);
	}
}
