package com.zalroren.base.util;

import com.zalroren.base.core.ResSystem;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Times labelled intervals and keeps, per label, the count, total, minimum
 * and maximum; {@link #detailedReport()} writes them to the message log.
 */
public class StopWatch {

    private static final String OTHER = "(other)";

    private final String name;
    private final int maxLabels;
    private final Map<String, long[]> totals = new LinkedHashMap<String, long[]>();
    private long resetAt = System.currentTimeMillis();

    /**
     * @param name name shown in the report
     * @param maxLabels most labels tracked; further labels count under "(other)"
     */
    public StopWatch(String name, int maxLabels) {
        this.name = name;
        this.maxLabels = maxLabels;
    }

    public StopWatchTimeInterval start(String label) {
        return new StopWatchTimeInterval(label);
    }

    /** Stops the interval and adds it to its label's totals; null is ignored. */
    public synchronized void stop(StopWatchTimeInterval interval) {
        if (interval == null) {
            return;
        }
        interval.stop();
        long ms = interval.getElapsedMillis();
        String label = interval.getLabel();
        if (!totals.containsKey(label) && totals.size() >= maxLabels) {
            label = OTHER;
        }
        long[] t = totals.get(label);
        if (t == null) {
            t = new long[] {0, 0, Long.MAX_VALUE, 0};
            totals.put(label, t);
        }
        t[0]++;
        t[1] += ms;
        t[2] = Math.min(t[2], ms);
        t[3] = Math.max(t[3], ms);
    }

    /** Writes count, total, average, minimum and maximum per label to the message log. */
    public synchronized void detailedReport() {
        StringBuilder sb = new StringBuilder();
        sb.append(name).append(" report since ")
            .append(SimpleTimestamp.format(resetAt)).append(System.getProperty("line.separator"));
        for (Map.Entry<String, long[]> e : totals.entrySet()) {
            long[] t = e.getValue();
            sb.append("  ").append(e.getKey()).append(": count=").append(t[0])
                .append(" totalMs=").append(t[1]).append(" avgMs=").append(t[1] / t[0])
                .append(" minMs=").append(t[2]).append(" maxMs=").append(t[3])
                .append(System.getProperty("line.separator"));
        }
        ResSystem.getLog().bulkNote(sb.toString());
    }

    /** Clears all totals. */
    public synchronized void reset() {
        totals.clear();
        resetAt = System.currentTimeMillis();
    }
}
