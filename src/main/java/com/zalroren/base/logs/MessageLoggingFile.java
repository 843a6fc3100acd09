package com.zalroren.base.logs;

import com.zalroren.base.collections.ConfigurationProperties;

/**
 * File log whose records are formatted by a {@link LogMessageFormatPolicy}.
 */
public class MessageLoggingFile extends LoggingFile {
    protected LogMessageFormatPolicy messageFormatPolicy;

    protected MessageLoggingFile(ConfigurationProperties config, String logName) {
        super(config, logName);
    }

    public void setMessageFormatPolicy(LogMessageFormatPolicy policy) {
        messageFormatPolicy = policy;
    }

    public LogMessageFormatPolicy getMessageFormatPolicy() {
        return messageFormatPolicy;
    }

    /**
     * Writes <code>text</code> as formatted by the policy (timestamped when there is none).
     * Empty records are not written.
     */
    public synchronized void note(String text) {
        LogMessageFormatPolicy policy = getMessageFormatPolicy();
        String record = policy == null ? timestamp() + " " + text : policy.format("", "", logName, text);
        if (record != null && record.length() > 0)
            basicWrite(record.endsWith(lineSeparator) ? record : record + lineSeparator);
        flushLog();
    }

    /**
     * Writes <code>text</code> unformatted, followed by a line separator.
     */
    public synchronized void bulkNote(String text) {
        basicWrite(text + lineSeparator);
        flushLog();
    }
}
