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
     * Returns the value registered under <code>key</code>, or null.
     */
    public synchronized Object registeredAt(String key) {
        return values.get(key);
    }
}
