package com.zalroren.base.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date formatting.
 */
public class DateFunctions {

    private DateFunctions() {
    }

    /** @return d as "yyyyMMdd" */
    public static String toStringYYYYMMDD(Date d) {
        return new SimpleDateFormat("yyyyMMdd").format(d);
    }

    /** @return the time of day of d as "HH:mm:ss" */
    public static String toTimeString(Date d) {
        return new SimpleDateFormat("HH:mm:ss").format(d);
    }
}
