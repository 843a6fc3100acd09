package com.zalroren.base.util;

import java.util.ArrayList;
import java.util.List;

/**
 * String functions: emptiness tests, tokenizing, literal replacement and
 * fixed-width padding.
 */
public class StringFunctions {

    private StringFunctions() {
    }

    /** @return true if s is null or has length 0 */
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** @return true if s has length 0 (null counts as empty too) */
    public static boolean isEmpty(String s) {
        return isNullOrEmpty(s);
    }

    /** @return true if s is null */
    public static boolean isNull(String s) {
        return s == null;
    }

    /**
     * Splits text at any of the delimiter characters. Tokens are trimmed and
     * empty tokens are kept, so "" gives one empty token.
     *
     * @param text the text to split; null gives an empty array
     * @param delimiters every character of it is a delimiter
     * @param returnDelimiters if true the delimiters are returned as tokens too
     */
    public static String[] asArrayOfStrings(String text, String delimiters, boolean returnDelimiters) {
        if (text == null) {
            return new String[0];
        }
        List<String> tokens = new ArrayList<String>();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (delimiters.indexOf(text.charAt(i)) >= 0) {
                tokens.add(text.substring(start, i).trim());
                if (returnDelimiters) {
                    tokens.add(text.substring(i, i + 1));
                }
                start = i + 1;
            }
        }
        tokens.add(text.substring(start).trim());
        return tokens.toArray(new String[tokens.size()]);
    }

    /** Replaces every occurrence of target (taken literally, not as a regex). */
    public static String replaceAll(String text, String target, String replacement) {
        if (text == null || isNullOrEmpty(target)) {
            return text;
        }
        return text.replace(target, replacement);
    }

    /** Pads s on the left with pad up to width characters (longer s is left as is). */
    public static String padLeft(String s, char pad, int width) {
        StringBuilder sb = new StringBuilder(width);
        for (int i = s.length(); i < width; i++) {
            sb.append(pad);
        }
        return sb.append(s).toString();
    }

    /** @return exactly width characters: s cut or padded on the right with blanks */
    public static String left(String s, int width) {
        String text = (s == null) ? "" : s;
        if (text.length() >= width) {
            return text.substring(0, width);
        }
        return text + blanks(width - text.length());
    }

    /** @return n spaces */
    public static String blanks(int n) {
        return replicate(' ', n);
    }

    /** @return c repeated n times */
    public static String replicate(char c, int n) {
        StringBuilder sb = new StringBuilder(Math.max(n, 0));
        for (int i = 0; i < n; i++) {
            sb.append(c);
        }
        return sb.toString();
    }

    /** @return the bytes data[offset .. offset+length) as upper-case hex digits */
    public static String toHexadecimalString(byte[] data, int offset, int length) {
        StringBuilder sb = new StringBuilder(length * 2);
        for (int i = offset; i < offset + length; i++) {
            sb.append(Character.toUpperCase(Character.forDigit((data[i] >> 4) & 0xF, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(data[i] & 0xF, 16)));
        }
        return sb.toString();
    }
}
