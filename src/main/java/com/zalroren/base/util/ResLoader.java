package com.zalroren.base.util;

/**
 * Loads classes by name, optionally through a given class loader (such as
 * the deployment repository's).
 */
public class ResLoader {

    private ResLoader() {
    }

    /**
     * @param loader the loader to use; null means the default loader
     */
    public static Class getClassForName(String className, ClassLoader loader) throws ClassNotFoundException {
        return Class.forName(className, true, loader != null ? loader : defaultLoader());
    }

    /** Loads through the thread's context class loader, or this class's loader. */
    public static Class getClassForName(String className) throws ClassNotFoundException {
        return getClassForName(className, null);
    }

    private static ClassLoader defaultLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : ResLoader.class.getClassLoader();
    }
}
