package com.zalroren.base.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide registry of named objects.
 */
public final class GlobalsRegistry {
    private static final Map<String, Object> globals = new HashMap<String, Object>();

    private GlobalsRegistry() {
    }

    public static synchronized void register(String key, Object value) {
        globals.put(key, value);
    }

    /**
     * Returns the object registered under <code>key</code>, or null.
     */
    public static synchronized Object registeredAt(String key) {
        return globals.get(key);
    }
}
