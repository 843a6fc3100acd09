package com.zalroren.base.logs;

/**
 * Formats the records written by a {@link MessageLoggingFile}.
 */
public interface LogMessageFormatPolicy {
    /**
     * Returns the record to write for <code>message</code>.
     */
    String format(String requestorId, String expertId, String engineName, String message);
}
