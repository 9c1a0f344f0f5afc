/*
 * Serializes a license entry with standard Java object serialization, passes the bytes to
 * Acme.Crypto.a.c and hands the resulting text to JintegraHelpers.transformText. It then reads a
 * LicenseEntry from Container, loads serialized state into this instance and looks up a stored
 * string. A non-empty string is given to a JintegraLastCheck$IntChk task, which runs on a daemon
 * thread. Any Exception from these steps is logged instead of propagated, and decodeString is the
 * class's own XOR helper for its name arguments.
 */
package com.dorrotor.license;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

public class LicenseChecker2 implements LicenseLoader {
    /**
     * Protected, so only the package and subclasses can create a checker.
     */
    protected LicenseChecker2() {
    }

    protected void verifyLicense(Object licenseEntry) {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(buf);
            // licenseEntry and everything it references must be Serializable; otherwise
            // writeObject throws NotSerializableException, which the outer catch logs.
            oos.writeObject(licenseEntry);
            String toEncode = com.dorrotor.license.Acme.Crypto.a.c(buf.toByteArray());

            JintegraHelpers.transformText(toEncode);

            LicenseEntry licEntry = (LicenseEntry) Container.getValue(decodeString(""));
            JintegraHelpers.loadSerialized(this);

            final String lastCheck = JintegraHelpers.lookup(decodeString(""));
            // Null and empty both mean there is nothing to check, so no task is started.
            if (lastCheck != null && !lastCheck.equals("")) {
                // Run the last check in the background, or inline if no thread can be started
                JintegraLastCheck$IntChk iChk = new JintegraLastCheck$IntChk(this);
                iChk.payload = lastCheck;
                try {
                    Thread check = new Thread(iChk);
                    // As a daemon, the check cannot keep the JVM alive at shutdown.
                    check.setDaemon(true);
                    check.start();
                } catch (Throwable ignore) {
                    // If no thread can be created or started, the task runs on the calling thread,
                    // so verifyLicense blocks until it ends.
                    iChk.run();
                }
            }
        } catch (Exception e) {
            JintegraHelpers.logError(e);
        }
    }

    /**
     * XORs each character with a key that repeats every five positions.
     *
     * @param encText
     * @return
     */
    private static String decodeString(String encText) {
        char[] encByte = encText.toCharArray();
        // The key cycles 19, 5, 122, 32, 114 by position; index 7 gives 7 % 5 = 2, so key 122. XOR
        // is self-inverse, so the same call also encodes.
        for (int i = 0, l = encByte.length; i < l; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 5;
                    break;
                case 2:
                    key = 122;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 114;
                    break;
            }
            encByte[i] ^= key;
        }
        return new String(encByte);
    }

}
