package com.zalroren.esb.mq.base;

public interface Worker extends Runnable {
    Object submit(Object item);
    Object [] drainItems();
    void putWithTimeout(Object q, Object x, long msTimeout);
    void discard(Object x);
    void cancel();
    void flush();
}
