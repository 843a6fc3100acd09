package com.zalroren.base.util;

/**
 * Compact one-letter boolean text: "T" / "F".
 */
public class BooleanFormatter {

    private BooleanFormatter() {
    }

    public static String toCompactString(boolean b) {
        return b ? "T" : "F";
    }

    /**
     * Inverse of {@link #toCompactString(boolean)}; also accepts "true"/"false"
     * in any case.
     *
     * @throws IllegalArgumentException if s is neither
     */
    public static boolean fromCompactString(String s) {
        String v = (s == null) ? "" : s.trim();
        if (v.equalsIgnoreCase("T") || v.equalsIgnoreCase("true")) {
            return true;
        }
        if (v.equalsIgnoreCase("F") || v.equalsIgnoreCase("false")) {
            return false;
        }
        throw new IllegalArgumentException("Not a compact boolean: " + s);
    }
}
