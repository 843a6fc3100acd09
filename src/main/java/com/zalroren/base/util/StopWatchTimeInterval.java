package com.zalroren.base.util;

/**
 * One running or finished interval of a {@link StopWatch}.
 */
public class StopWatchTimeInterval {

    private final String label;
    private final long startNanos;
    private long stopNanos = -1;

    StopWatchTimeInterval(String label) {
        this.label = label;
        this.startNanos = System.nanoTime();
    }

    void stop() {
        if (stopNanos < 0) {
            stopNanos = System.nanoTime();
        }
    }

    public String getLabel() {
        return label;
    }

    /** @return elapsed milliseconds, up to now if still running */
    public long getElapsedMillis() {
        long end = stopNanos < 0 ? System.nanoTime() : stopNanos;
        return (end - startNanos) / 1000000L;
    }
}
