package com.zalroren.base.util;

import com.zalroren.base.collections.ConfigurationProperties;
import com.zalroren.base.logs.MessageLoggingFile;

/**
 * Trace file configured from one configuration section (e.g. "Server Port
 * Trace Log"): FileName as in {@link com.zalroren.base.logs.LoggingFile},
 * else log/&lt;section without blanks&gt;.trc. Callers decide whether to trace;
 * this class writes. Each bulk note gets a heading line "prefix timestamp".
 * Key EchoToSystem (default false) tells callers to echo to System.out too.
 */
public class TraceLog extends MessageLoggingFile {

    private final ConfigurationProperties config;
    private final String sectionName;
    private String headingPrefix = "Trace";

    public TraceLog(ConfigurationProperties config, String sectionName) {
        super(config, sectionName);
        this.config = config;
        this.sectionName = sectionName;
    }

    /** @return true if [section] EchoToSystem is set */
    public boolean echoToSystem() {
        return config.getBooleanProperty(sectionName, "EchoToSystem", false);
    }

    /** Writes one line as is. */
    public synchronized void println(String line) {
        basicWrite(line + lineSeparator);
        flushLog();
    }

    /** Sets the text that starts the heading of each bulk note. */
    public void setStandardHeadingPrefix(String prefix) {
        headingPrefix = prefix;
    }

    /** Writes a heading ("prefix timestamp") and then text as is. */
    public synchronized void bulkNote(String text) {
        basicWrite(headingPrefix + " " + SimpleTimestamp.now() + lineSeparator + text + lineSeparator);
        flushLog();
    }

    /** @return the section name without blanks plus ".trc", used when [section] FileName is not set */
    protected String defaultLogFilename() {
        return sectionName.replace(" ", "") + ".trc";
    }
}
