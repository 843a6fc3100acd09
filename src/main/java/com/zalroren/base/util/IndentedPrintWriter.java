/*
 * Indents text written through a PrintWriter: write(String,int,int) puts four blanks per level
 * before the first character of each line. println and printlines mark where lines end, and
 * incrementIndent and decrementIndent change the level used by later writes.
 */
package com.zalroren.base.util;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * PrintWriter that starts each line with the current indentation (four
 * blanks per level).
 */
public class IndentedPrintWriter extends PrintWriter {

    private static final String INDENT = "    ";

    /**
     * Indent depth; decrementIndent never takes it below zero, so extra decrements leave it at
     * zero.
     */
    private int level;
    /**
     * True when the next character starts a line; it is set after a '\n' and by println, and
     * cleared once the indent is written.
     */
    private boolean atLineStart = true;

    public IndentedPrintWriter(Writer out) {
        super(out);
    }

    public void incrementIndent() {
        level++;
    }

    public void decrementIndent() {
        if (level > 0) {
            level--;
        }
    }

    /** Prints each line of text on its own line at the current indentation. */
    public void printlines(String text) {
        // The -1 limit keeps trailing empty strings, so "a\n" prints "a" and then an empty line; a
        // null text prints "null".
        for (String line : String.valueOf(text).split("\r?\n", -1)) {
            println(line);
        }
    }

    public void write(String s, int off, int len) {
        synchronized (lock) {
            for (int i = off; i < off + len; i++) {
                char c = s.charAt(i);
                // Line-break characters never trigger the indent, so empty lines get no blanks; at
                // level 2, "x" becomes eight blanks then "x".
                if (atLineStart && c != '\r' && c != '\n') {
                    for (int n = 0; n < level; n++) {
                        super.write(INDENT, 0, INDENT.length());
                    }
                    atLineStart = false;
                }
                super.write(c);
                if (c == '\n') {
                    atLineStart = true;
                }
            }
        }
    }

    public void println() {
        synchronized (lock) {
            super.println();
            // Set here because the separator written by super.println need not pass through the
            // overridden write.
            atLineStart = true;
        }
    }
}
