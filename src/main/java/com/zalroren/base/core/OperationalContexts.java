/*
 * Keeps one process-wide map from a name to the OperationalContext of a unit of work; callers add
 * and drop entries with putContext and removeContext, and getCurrentContext finds one only when it
 * was put under the calling thread's exact name.
 */
package com.zalroren.base.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of operational contexts keyed by thread name.
 */
public class OperationalContexts {
    private static final OperationalContexts defaultInstance = new OperationalContexts();

    private final Map<String, OperationalContext> contexts = new HashMap<String, OperationalContext>();

    private OperationalContexts() {
    }

    public static OperationalContexts getDefaultInstance() {
        return defaultInstance;
    }

    /**
     * Returns the context registered under the current thread's name, or null.
     */
    public static OperationalContext getCurrentContext() {
        // Two threads with the same name see the same context, and a thread renamed after
        // registration no longer finds its entry.
        return defaultInstance.get(Thread.currentThread().getName());
    }

    public synchronized boolean isContextValid(String name) {
        return contexts.containsKey(name);
    }

    public synchronized void putContext(String name, OperationalContext context) {
        contexts.put(name, context);
    }

    public synchronized void removeContext(String name) {
        contexts.remove(name);
    }

    private synchronized OperationalContext get(String name) {
        return contexts.get(name);
    }
}
