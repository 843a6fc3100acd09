package com.zalroren.base.logs;

/**
 * Operator message log: the type returned by <code>ResSystem.getLog()</code>.
 */
public interface MessageLog {
    /** Writes a free-text line. */
    void note(String text);

    /** Writes a line with a severity ("E", "W", "I") and a message id. */
    void note(String severity, String messageId, String text);

    /** Same as the three-argument form, with an extra text appended when not empty. */
    void note(String severity, String messageId, String text, String extra);

    /** Writes an exception with its stack trace and the context it happened in. */
    void reportException(Throwable t, String context);

    /** Writes a block of text as it is. */
    void bulkNote(String text);
}
