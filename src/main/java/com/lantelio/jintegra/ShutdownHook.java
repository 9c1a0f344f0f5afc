/*
 * run logs a debug line, calls Cleaner.releaseAll, then logs a second debug line. Both strings
 * come from decodeShutdownString.
 */
package com.lantelio.jintegra;

/*
 * Thread that releases everything held by the Cleaner
 */
class ShutdownHook extends Thread {
    public void run() {
        Log.debugOutput(decodeShutdownString(""));

        Cleaner.releaseAll();

        Log.debugOutput(decodeShutdownString(""));
    }

    private static String decodeShutdownString(String str) {
        char[] ca = str.toCharArray();
        for (int i = 0, len = ca.length; i < len; i++)
            ca[i] ^= ("_].\"0".charAt(i % 5));
        return new String(ca);
    }
}
