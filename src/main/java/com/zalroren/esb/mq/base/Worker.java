/*
 * Runnable keyed store whose entries carry timeouts and can be evicted on expiry.
 */
package com.zalroren.esb.mq.base;

public interface Worker extends Runnable {
    Object get(Object key);
    Object [] getKeys();
    void putWithTimeout(Object key, Object value, long timeout);
    void discard(Object key);
    void evictExpired();
    void shutdown();
}
