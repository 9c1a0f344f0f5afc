package com.lantelio.jintegra;

import com.lantelio.spi.Executor;
import com.lantelio.spi.Manager;

import java.security.PrivilegedAction;

/**
 * Privileged action that loads the SPI executor and installs it in {@link Dispatch}.
 */
class SpiInitAction implements PrivilegedAction {

    public Object run() {
        try {
            Dispatch.prepareSpi();
        } catch (RuntimeException anfe) {
            System.out.println(anfe);
            throw new RuntimeException(anfe.getMessage());
        }

        Executor executor = (Executor) Manager.get(SpiInitAction.class, Executor.class);
        Dispatch.setExecutor(executor);
        if (Dispatch.getExecutor() == null) throw new RuntimeException(ErrorMessages.NO_SPI_THREAD_MANAGER);

        Dispatch.getExecutor().setIdleThreadTimeout(PropertyLookup.getIdleThreadTimeout());

        Dispatch.finishSpiInit();
        return null;
    }

    /**
     * Loads a class by name, turning a ClassNotFoundException into a NoClassDefFoundError.
     *
     * @param classname the fully qualified class name
     * @return the loaded class
     */
    static Class loadClass(String classname) {
        Class result;
        try {
            result = Class.forName(classname);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
        return result;
    }

    /**
     * Decodes an XOR-obfuscated string literal.
     *
     * @param origText the encoded text
     * @return the decoded text
     */
    private static String decodeXorText(String origText) {
        char[] origChar = origText.toCharArray();
        int len = origChar.length;
        for (int i = 0; i < len; i++) {
            char c = origChar[i];
            int ind = i % 5;
            int morphol;
            switch (ind) {
                case 0:
                    morphol = 0x003b;
                    break;
                case 1:
                    morphol = 0x007b;
                    break;
                case 2:
                    morphol = 0x005d;
                    break;
                case 3:
                    morphol = 0x003a;
                    break;
                default:
                    morphol = 0x007e;
            }
            char newChar = (char) (morphol ^ c);
            origChar[i] = newChar;
        }
        return new String(origChar);
    }
}
