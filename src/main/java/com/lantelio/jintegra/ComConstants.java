/*
 * Holds timing values and Uuid constants, plus two lookups built over them. Each Uuid constant is
 * built from text passed through decodeXorText while the class initializes. The static block then
 * files most of them into uuidsToNames with display names and puts four into iidsWeDontSupport.
 * nameForUuid and nameFromUuidString read the name table and fall back to the Uuid's own string
 * form, while isUnsupportedIid scans the unsupported list. Both collections are public, non-final
 * statics, so other code in the package scope can change what the lookups answer.
 */
package com.lantelio.jintegra;

import java.util.Hashtable;
import java.util.Vector;

class ComConstants {
    /**
     * 2 * 60 * 1000 gives 120000 milliseconds, two minutes.
     */
    public static final long PONG_SLEEP_INTERVAL_MILLIS = 2 * 60 * 1000;
    public static final int ORPHAN_TIMEOUT_MINUTES = 6;
    /**
     * Derived from the minutes value so the two stay in step: 6 * 60 * 1000 = 360000 milliseconds,
     * computed in int and widened to long, which holds at this size.
     */
    public static final long ORPHAN_TIMEOUT_MILLIS = ORPHAN_TIMEOUT_MINUTES * 60 * 1000;

    /**
     * Static fields initialize in textual order, so every Uuid here exists before the static block
     * below adds it to the collections.
     */
    public static final Uuid IID_IDISPATCH = new Uuid(decodeXorText(""));
    public static final Uuid IID_IDISPATCH_EX = new Uuid(decodeXorText(""));
    public static final Uuid IID_IUNKNOWN = new Uuid(decodeXorText(""));

    public static final Uuid ERROR_HANDLER_CLSID = new Uuid(decodeXorText(""));

    public static final Uuid RECORD_HANDLER_CLSID = new Uuid(decodeXorText(""));

    public static final Uuid RECORD_HANDLER_CLSID2 = new Uuid(decodeXorText(""));

    public static final Uuid NULL_UUID = new Uuid(decodeXorText(""));
    public static final Uuid ERR_UUID1 = new Uuid(decodeXorText(""));
    public static final Uuid ERR_UUID2 = new Uuid(decodeXorText(""));
    public static final Uuid ERR_UUID3 = new Uuid(decodeXorText(""));

    public static final Uuid IID_IREM_UNKNOWN = new Uuid(decodeXorText(""));

    public static final Uuid IID_ISUPPORT_ERROR_INFO = new Uuid(decodeXorText(""));

    public static final Uuid IID_IPROVIDE_CLASS_INFO = new Uuid(decodeXorText(""));

    public static final Uuid IID_ICONNECTION_POINT_CONTAINER = new Uuid(decodeXorText(""));

    public static final Uuid IID_ICONNECTION_POINT = new Uuid(decodeXorText(""));
    public static final Uuid IID_IENUM_CONNECTIONS = new Uuid(decodeXorText(""));

    public static final Uuid IID_ITYPE_INFO = new Uuid(decodeXorText(""));

    public static final Uuid IID_ISOMETHING = new Uuid(decodeXorText(""));

    public static final Uuid IID_VB_COLLECTION = new Uuid(decodeXorText(""));
    public static final Uuid IID_IENUM_VARIANT = new Uuid(decodeXorText(""));

    public static final Uuid IID_IOXID_RESOLVER = new Uuid(decodeXorText(""));
    public static final Uuid IID_IREMOTE_ACTIVATION = new Uuid(decodeXorText(""));
    public static final Uuid ACTIVATOR_IPID = new Uuid(decodeXorText(""));

    public static final Uuid IID_IOBJECT_CONTEXT = new Uuid(decodeXorText(""));
    public static final Uuid IID_IGET_CONTEXT_PROPERTIES = new Uuid(decodeXorText(""));
    public static final Uuid IID_IENUM_NAMES = new Uuid(decodeXorText(""));
    public static final Uuid IID_ISECURITY_PROPERTY = new Uuid(decodeXorText(""));
    public static final Uuid IID_IOBJECT_CONTROL = new Uuid(decodeXorText(""));
    public static final Uuid IID_IOBJECT_CONTEXT_ACTIVITY = new Uuid(decodeXorText(""));
    public static final Uuid IID_IMTS_EVENTS = new Uuid(decodeXorText(""));
    public static final Uuid IID_IMTS_EVENT_INFO = new Uuid(decodeXorText(""));
    public static final Uuid IID_IEVENT_MONIKER = new Uuid(decodeXorText(""));

    public static final Uuid IID_IMTS_LOCATER = new Uuid(decodeXorText(""));

    public static final Uuid IID_IPERSIST_PROPERTY_BAG = new Uuid(decodeXorText(""));
    public static final Uuid IID_IPERSIST_STREAM_INIT = new Uuid(decodeXorText(""));

// For now, just keep a map of IIDs to display names.
    public static Hashtable uuidsToNames = new Hashtable();

// And a list of the IIDs we don't support
    public static Vector iidsWeDontSupport = new Vector();

    static {
        // Hashtable matches keys by equals and hashCode, so finding an entry with a separately
        // built Uuid relies on how Uuid defines those two methods.
        uuidsToNames.put(IID_IDISPATCH, decodeXorText(""));
        uuidsToNames.put(IID_IDISPATCH_EX, decodeXorText(""));
        uuidsToNames.put(IID_IUNKNOWN, decodeXorText(""));
        uuidsToNames.put(IID_ISUPPORT_ERROR_INFO, decodeXorText(""));
        uuidsToNames.put(IID_IPROVIDE_CLASS_INFO, decodeXorText(""));
        uuidsToNames.put(IID_ICONNECTION_POINT_CONTAINER, decodeXorText(""));
        uuidsToNames.put(IID_ICONNECTION_POINT, decodeXorText(""));
        uuidsToNames.put(IID_IENUM_CONNECTIONS, decodeXorText(""));
        uuidsToNames.put(IID_IENUM_CONNECTIONS, decodeXorText(""));
        uuidsToNames.put(IID_ITYPE_INFO, decodeXorText(""));
        uuidsToNames.put(IID_VB_COLLECTION, decodeXorText(""));
        uuidsToNames.put(IID_IENUM_VARIANT, decodeXorText(""));
        uuidsToNames.put(IID_IOBJECT_CONTEXT, decodeXorText(""));
        uuidsToNames.put(IID_IGET_CONTEXT_PROPERTIES, decodeXorText(""));
        uuidsToNames.put(IID_IENUM_NAMES, decodeXorText(""));
        uuidsToNames.put(IID_ISECURITY_PROPERTY, decodeXorText(""));
        uuidsToNames.put(IID_IOBJECT_CONTROL, decodeXorText(""));
        uuidsToNames.put(IID_IOBJECT_CONTEXT_ACTIVITY, decodeXorText(""));
        uuidsToNames.put(IID_IMTS_EVENTS, decodeXorText(""));
        uuidsToNames.put(IID_IMTS_EVENT_INFO, decodeXorText(""));
        uuidsToNames.put(IID_IEVENT_MONIKER, decodeXorText(""));
        uuidsToNames.put(IID_IMTS_LOCATER, decodeXorText(""));
        uuidsToNames.put(IID_IPERSIST_PROPERTY_BAG, decodeXorText(""));
        uuidsToNames.put(IID_IPERSIST_STREAM_INIT, decodeXorText(""));

//-------------------------------------------------------
// IIDs that are not supported.
        iidsWeDontSupport.addElement(IID_IPERSIST_PROPERTY_BAG);
        // Entries are later tested with Vector.contains, which compares by equals, so the order of
        // these four calls does not change any result.
        iidsWeDontSupport.addElement(IID_IPERSIST_STREAM_INIT);
        iidsWeDontSupport.addElement(IID_IDISPATCH_EX);
        iidsWeDontSupport.addElement(IID_IPROVIDE_CLASS_INFO);
    }

    /**
     * Parses the text into a Uuid first, so any format rule or exception of the Uuid constructor
     * applies to callers of this method.
     */
    static String nameFromUuidString(String strIid) {
        return nameForUuid(new Uuid(strIid));
    }

    static String nameForUuid(Uuid clsid) {
        Object o = uuidsToNames.get(clsid);
        // A Uuid with no entry in the name table still yields text, namely its own toString,
        // rather than null.
        return o == null ? clsid.toString() : o.toString();
    }

    /**
     * A Uuid outside the four listed entries reports false, including one that has no display name
     * at all.
     */
    static boolean isUnsupportedIid(Uuid uuid) {
        return iidsWeDontSupport.contains(uuid);
    }

    /**
     * Decodes an XOR-obfuscated string literal.
     *
     * @param origText the encoded text
     * @return the decoded text
     */
    private static String decodeXorText(String origText) {
        // Works on the array returned by toCharArray and builds a new String from it, so the
        // argument is left untouched and the result has the same length as the input.
        char[] origChar = origText.toCharArray();
        int len = origChar.length;
        for (int i = 0; i < len; i++) {
            char c = origChar[i];
            // The XOR key cycles with period five over character positions; for example position 7
            // gives 7 % 5 = 2 and uses 0x0067, and position 10 wraps back to case 0 and 0x0002.
            int ind = i % 5;
            int morphol;
            switch (ind) {
                case 0:
                    morphol = 0x0002;
                    break;
                case 1:
                    morphol = 0x004b;
                    break;
                case 2:
                    morphol = 0x0067;
                    break;
                case 3:
                    morphol = 0x005f;
                    break;
                default:
                    morphol = 0x0026;
            }
            // XOR is its own inverse, so passing the result through this method again restores the
            // original text; the cast narrows the int back to char, which loses nothing since both
            // operands fit in sixteen bits.
            char newChar = (char) (morphol ^ c);
            origChar[i] = newChar;
        }
        return new String(origChar);
    }
}
