/*
 * Chooses a license source from a property string. It returns a new JintegraLicenseManager only
 * when the string equals a name decoded by this class's XOR helper, and null otherwise.
 */
package com.dorrotor.license;

public class LicenseFactory2 {
    private LicenseFactory2() {
    }

    /**
     * A null argument makes equals throw NullPointerException, which is rethrown as
     * LicenseException carrying that exception's message.
     */
    public static LicenseSource createLicenseManager(String properties) {
        try {
            if (properties.equals(decodeString("")))
                return new JintegraLicenseManager();
        } catch (Exception x) {
            throw new LicenseException(x.getMessage());
        }
        // Callers must handle null for any string that does not match.
        return null;
    }

    /**
     * XORs each character with a key that repeats every five positions.
     *
     * @param encText
     * @return
     */
    private static String decodeString(String encText) {
        char[] encByte = encText.toCharArray();
        // Keys repeat every five characters (2, 58, 100, 80, 119); index 6 gives 6 % 5 = 1, so key
        // 58.
        for (int i = 0, l = encByte.length; i < l; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 2;
                    break;
                case 1:
                    key = 58;
                    break;
                case 2:
                    key = 100;
                    break;
                case 3:
                    key = 80;
                    break;
                default:
                    key = 119;
                    break;
            }
            encByte[i] ^= key;
        }
        return new String(encByte);
    }

}
