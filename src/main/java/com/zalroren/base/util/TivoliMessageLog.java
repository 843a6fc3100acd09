package com.zalroren.base.util;

import com.zalroren.base.collections.ConfigurationProperties;
import com.zalroren.base.logs.LoggingFile;
import com.zalroren.base.logs.MessageLog;

/**
 * Operator message log for Tivoli monitoring: one line per identified
 * message, "timestamp severity id text". Section [Tivoli Message Log]:
 * TraceOn (default false) turns it on; the file is FileName as in
 * {@link LoggingFile}, else log/Tivoli.log. Free-text and bulk notes are not
 * operator messages and are left out.
 */
public class TivoliMessageLog extends LoggingFile implements MessageLog {

    public static final String SECTION = "Tivoli Message Log";

    private final boolean on;

    public TivoliMessageLog(ConfigurationProperties config) {
        super(config, SECTION);
        on = config.getBooleanProperty(SECTION, "TraceOn", false);
    }

    public void note(String severity, String messageId, String text) {
        write(severity, messageId, text);
    }

    public void note(String severity, String messageId, String text, String extra) {
        write(severity, messageId, StringFunctions.isNullOrEmpty(extra) ? text : text + " " + extra);
    }

    public void note(String text) {
    }

    public void bulkNote(String text) {
    }

    public void reportException(Throwable t, String context) {
        write("E", "EXCEPTION", context + ": " + t);
    }

    protected String defaultLogFilename() {
        return "Tivoli.log";
    }

    /** No heading line: every line is a message. */
    protected void creatingNewLog() {
    }

    private synchronized void write(String severity, String messageId, String text) {
        if (on) {
            String line = String.valueOf(text).replace('\r', ' ').replace('\n', ' ');
            basicWrite(SimpleTimestamp.now() + " " + severity + " " + messageId + " " + line + lineSeparator);
            flushLog();
        }
    }
}
