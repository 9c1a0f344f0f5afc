package com.dorrotor.license;

import com.lantelio.spi.License;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * License adapter that forwards the check to a method of a target object via reflection.
 */
public class ReflectiveLicense implements License {
    protected Object target = null;
    protected Object methodName = null;

    /**
     * The default ctor.
     */
    public ReflectiveLicense() {
    }

    /**
     * Sets the object and the name of the method that performs the check.
     *
     * @param target
     * @param methodName
     */
    protected void bind(Object target, Object methodName) {
        this.target = target;
        this.methodName = methodName;
    }

    public boolean check(boolean required, StringBuffer productName, StringBuffer release) {
        if (!required) {
            throw new LicenseException(decodeString(""));
        }
        try {
            Class targetClazz = target.getClass();
            Class[] carray = new Class[]{
                    (stringBufferClass == null) ? (stringBufferClass = loadClass(decodeString("")))
                            : stringBufferClass,
                    (stringBufferClass == null) ? (stringBufferClass = loadClass(decodeString("")))
                            : stringBufferClass};
            Object[] oarray = new Object[]{productName, release};
            Method methMeth = targetClazz.getMethod((String) methodName, carray);
            methMeth.invoke(target, oarray);
            return true;
        } catch (Throwable x) {
            {
                JintegraHelpers.logError(x);
                if (x instanceof LicenseException) {
                    throw new LicenseException(x.getMessage());
                } else if (x instanceof InvocationTargetException) {
                    InvocationTargetException w = (InvocationTargetException) x;
                    JintegraHelpers.logError(w.getTargetException());
                    if (w.getTargetException() instanceof LicenseException) {
                        throw new LicenseException(w.getTargetException().getMessage());
                    }
                }
            }
        }
        throw new LicenseException(decodeString(""));
    }

    static Class stringBufferClass = null;

    /**
     * Loads a class by name, turning a missing class into an error.
     *
     * @param className
     * @return
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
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
        for (int i = 0, l = encByte.length; i < l; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 51;
                    break;
                case 1:
                    key = 100;
                    break;
                case 2:
                    key = 52;
                    break;
                case 3:
                    key = 44;
                    break;
                default:
                    key = 25;
                    break;
            }
            encByte[i] ^= key;
        }
        return new String(encByte);
    }

}
