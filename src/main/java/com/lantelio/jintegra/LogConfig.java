/*
 * Holds compile-time logging switches, all set to false, and builds the version tag and banner
 * text once when the class loads. printBanner writes that banner to standard error.
 */
package com.lantelio.jintegra;

class LogConfig {
    static final boolean traceEnabled = false;

    static final boolean debugEnabled = false;

    static final boolean verboseEnabled = false;

    static final boolean timingEnabled = false;

    static final boolean dumpEnabled = false;

    static final boolean assertEnabled = false;

    static final boolean profileEnabled = false;

    static final boolean reducedLogging = false;

    /**
     * printBanner clears this flag after its first print, so later calls write nothing.
     */
    static boolean bannerPENDING = true;

    static final long buildTime = 891612800000l;

    static final String versionTag;

    static final String bannerText;

    static {
        // The tag joins CONFIG_VERSION, a decoded fragment, REDUCED_LOGGING and a closing
        // parenthesis. The banner is then translated from it.
        versionTag = ErrorMessages.CONFIG_VERSION +
                (decodeFlagString("") + ErrorMessages.REDUCED_LOGGING + ")");
        bannerText = ErrorMessages.translate(ErrorMessages.CONFIG_BANNER, versionTag);
    }

    /**
     * This method print out once, and the first time it is called.
     */
    protected static void printBanner() {
        if (bannerPENDING == true) {
            System.err.println(bannerText);
            bannerPENDING = false;
        }
    }

    /**
     * Uses the same position-keyed XOR scheme as the other decode helpers, with its own key.
     */
    private static String decodeFlagString(String str) {
        char[] ca = str.toCharArray();
        for (int i = 0, len = ca.length; i < len; i++)
            ca[i] ^= ("\r\t=Q(".charAt(i % 5));
        return new String(ca);
    }
}
