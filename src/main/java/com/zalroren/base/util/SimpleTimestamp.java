package com.zalroren.base.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Timestamp text ("yyyy-MM-dd HH:mm:ss.SSS") for status files and log records.
 */
public class SimpleTimestamp {

    private SimpleTimestamp() {
    }

    /** @return the current time as text */
    public static String now() {
        return format(System.currentTimeMillis());
    }

    static String format(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(millis));
    }
}
