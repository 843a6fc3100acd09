package com.zalroren.base.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values belonging to one unit of work (see {@link OperationalContexts}).
 */
public class OperationalContext {
    private final Map<String, Object> values = new HashMap<String, Object>();

    public OperationalContext() {
    }

    /**
     * Stores <code>value</code> under <code>key</code> (no tree caller yet; the only reader
     * is XmlProcessingTask's "ClientLanguage" lookup).
     */
    public synchronized void register(String key, Object value) {
        values.put(key, value);
    }

    /**
     * Returns the value registered under <code>key</code>, or null.
     */
    public synchronized Object registeredAt(String key) {
        return values.get(key);
    }
}
