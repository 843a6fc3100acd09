/*
 * Static methods send each message to one shared instance built from the system configuration.
 * That instance drops messages above the configured level. It writes the rest through LoggingFile
 * as lines tagged with a timestamp, the level name and the thread name, and flushes after each
 * one. The level is read on first use and cached until releasingCurrentLog clears it.
 */
package com.zalroren.base.logs;

import com.zalroren.base.collections.ConfigurationProperties;
import com.zalroren.base.core.ResSystem;

/**
 * Level-filtered debug trace. <code>[Debugging Log] Level</code> is one of Error, Warning
 * (the default), Information, DetailedInfo, UltraDetailedInfo (or 1..5); each level includes
 * the ones before it. Writes to the console unless <code>[Debugging Log] FileName</code> is set.
 */
public class DebuggingLog extends LoggingFile {
    public static final String SECTION = "Debugging Log";

    private static final String[] LEVELS =
        {"Error", "Warning", "Information", "DetailedInfo", "UltraDetailedInfo"};
    private static final int ERROR = 1;
    private static final int WARNING = 2;
    private static final int INFORMATION = 3;
    private static final int DETAILED = 4;
    private static final int ULTRA_DETAILED = 5;

    private static final DebuggingLog defaultLog = new DebuggingLog(ResSystem.getConfig());

    private final ConfigurationProperties config;
    /**
     * -1 means the level has not been read yet. It is volatile so the unsynchronized willPrint
     * checks see a value cached or reset by another thread.
     */
    private volatile int level = -1;

    private DebuggingLog(ConfigurationProperties config) {
        super(config, SECTION);
        this.config = config;
    }

    public static DebuggingLog getDefault() {
        return defaultLog;
    }

    /**
     * Closes the current output and forgets the level, so both are read
     * again from the configuration on the next write.
     */
    public void releasingCurrentLog() {
        level = -1;
        super.releasingCurrentLog();
    }

    /**
     * Returning null makes the log write to the console when FileName is not configured, instead
     * of falling back to a default file under log/.
     */
    protected String defaultLogFilename() {
        return null;
    }

    public static boolean willPrintInformation() {
        // Callers can use these checks to skip building costly messages; a check reads the
        // configuration only if no level is cached.
        return defaultLog.level() >= INFORMATION;
    }

    public static boolean willPrintDetailedInfo() {
        return defaultLog.level() >= DETAILED;
    }

    public static boolean willPrintUltraDetailedInfo() {
        return defaultLog.level() >= ULTRA_DETAILED;
    }

    public static void printError(String msg) {
        defaultLog.print(ERROR, msg);
    }

    public static void printWarning(String msg) {
        defaultLog.print(WARNING, msg);
    }

    public static void printInformation(String msg) {
        defaultLog.print(INFORMATION, msg);
    }

    public static void printDetailedInfo(String msg) {
        defaultLog.print(DETAILED, msg);
    }

    public static void printUltraDetailedInfo(String msg) {
        defaultLog.print(ULTRA_DETAILED, msg);
    }

    private synchronized void print(int messageLevel, String msg) {
        if (level() < messageLevel)
            return;
        // LEVELS is zero-based while levels start at 1, so a message of level 3 is tagged
        // Information.
        basicWrite(timestamp() + " " + LEVELS[messageLevel - 1] + " ["
                + Thread.currentThread().getName() + "] " + msg + lineSeparator);
        flushLog();
    }

    private int level() {
        int current = level;
        if (current < 0) {
            String name = config.getProperty(SECTION, "Level", "").trim();
            // Text that matches no level, including an empty string, keeps Warning; "detailedinfo"
            // and "4" both give level 4.
            current = WARNING;
            for (int i = 0; i < LEVELS.length; i++) {
                if (LEVELS[i].equalsIgnoreCase(name) || String.valueOf(i + 1).equals(name))
                    current = i + 1;
            }
            level = current;
        }
        return current;
    }
}
