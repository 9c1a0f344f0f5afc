/*
 * Turns an already-parsed settings tree into lookup tables. The constructor treats the root's
 * first five child elements as fixed sections by position and takes a sixth one only if it exists.
 * It then walks the class section to fill classNames and the member section to fill classUuids,
 * each time reading attributes whose names come from xorDecodeKey. All the work happens in the
 * constructor, so the root, such as one built by XmlElement, must be fully read before it is
 * passed in.
 */
package com.lantelio.java2com;

import java.util.Enumeration;
import java.util.Hashtable;

class MappingSettings {
    XmlElement classList;
    XmlElement versionInfo;
    XmlElement sourceInfo;
    XmlElement classEntries;
    XmlElement memberEntries;
    XmlElement optionalEntries;
	/**
	 * Filled once per class entry, with one attribute as the key and another as the value; a later
	 * entry with the same key replaces an earlier one.
	 */
	Hashtable classNames = new Hashtable();
	/**
	 * Maps a class name to a String[3] that always holds, in order, the class id, interface id and
	 * event id.
	 */
	Hashtable classUuids = new Hashtable();
    
    MappingSettings( XmlElement root ) {
        // Sections are found only by position, so a root with fewer than five children throws
        // ArrayIndexOutOfBoundsException here, before any table is filled.
        classList = (XmlElement)root.children.elementAt(0);
        versionInfo = (XmlElement)root.children.elementAt(1);
        sourceInfo = (XmlElement)root.children.elementAt(2);
        classEntries = (XmlElement)root.children.elementAt(3);
        memberEntries = (XmlElement)root.children.elementAt(4);
        // The sixth section is optional: elementAt throws when it is absent, the catch turns that
        // into null, and callers must check optionalEntries for null.
        try
        {
            optionalEntries = (XmlElement)root.children.elementAt(5);
        }
        catch (Exception e )
        {
            optionalEntries = null;
        };
        
        //Collect class names:
        for( Enumeration classes = classEntries.children.elements();
        classes.hasMoreElements(); ) {
            XmlElement member = (XmlElement)classes.nextElement();
			// Hashtable.put throws NullPointerException if either attribute is missing on a class
			// entry, which aborts the constructor.
			classNames.put(
			member.attributes.get( xorDecodeKey("") )
			,
			member.attributes.get( xorDecodeKey("") )
			);
		};
		
		//Collect the UUIDs of each class:
        for( Enumeration members = memberEntries.children.elements();
        members.hasMoreElements(); ) {
            XmlElement member = (XmlElement)members.nextElement();
			// Appending "" turns a missing attribute into the text "null" rather than a null
			// reference, so the put below does not fail on missing member attributes.
			String className =
			member.attributes.get( xorDecodeKey("") )
			+ "";
			String classId =
			member.attributes.get( xorDecodeKey("") )
			+ "";
			String interfaceId =
			member.attributes.get( xorDecodeKey("") )
			+ "";
			String eventId =
			member.attributes.get( xorDecodeKey("") )
			+ "";
			String[] uuids = new String[] {
				classId,
				interfaceId,
				eventId
			};
			classUuids.put(className, uuids);
		};
		
    }
    
    /**
     * XORs each character with one of five constants picked by its index mod 5; for example, index
     * 7 falls in case 2 and uses 25. Applying it twice gives back the input, and the result always
     * has the input's length.
     */
    private static String xorDecodeKey(final String s) {
        char[] chars = s.toCharArray();
        int max = chars.length;
        for( int count = 0 ; count < max ; count++ ) {
            switch( count % 5 ) {
                
                case 0: { chars[count] ^= 71 ; break; }
                case 1: { chars[count] ^= 22 ; break; }
                case 2: { chars[count] ^= 25 ; break; }
                case 3: { chars[count] ^= 118 ; break; }
                
                default: { chars[count] ^= 47 ; break; }
            };
        };
        return (new String(chars));
    }
};
