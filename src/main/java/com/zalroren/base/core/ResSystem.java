package com.zalroren.base.core;

import com.zalroren.base.collections.ConfigurationProperties;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.base.logs.MessageLog;
import com.zalroren.base.logs.MessageLoggingFile;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Process-wide facade: the INI configuration, the message log, the event registry and
 * the start-up / shut-down hand-shake between the shell (main) thread and node threads.
 */
public final class ResSystem {
    public static final String lineSeparator = System.getProperty("line.separator");

    private static final String ENVIRONMENT_SECTION = "System Environment";
    private static final int PENDING = 0;
    private static final int COMPLETED = 1;
    private static final int FAILED = 2;

    private static final ConfigurationProperties config = new ConfigurationProperties();
    private static final EventManager events = new EventManager();
    private static final Object initializationLock = new Object();
    private static final Object shutdownLock = new Object();

    private static String configurationFile;
    /**
     * Until initializeMessageLog runs this log writes to the console only. It is volatile so other
     * threads see a replaced log without locking.
     */
    private static volatile MessageLog log = new ConsoleAndFileLog(null);
    private static MessageLogFile messageLogFile;
    private static int initializationState = PENDING;
    private static boolean shutdownCompleted;

    private ResSystem() {
    }

    /**
     * Loads (or reloads) the configuration from an INI file. The configuration object
     * stays the same, so holders of <code>getConfig()</code> see the new values.
     */
    public static void initializeConfigurationFrom(String iniFilePath) throws FileNotFoundException {
        // The path is recorded only after the file has opened, so a missing file leaves the old
        // path. A read failure after this point still leaves the new path recorded.
        Reader in = new FileReader(iniFilePath);
        configurationFile = iniFilePath;
        try {
            config.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + iniFilePath, e);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
                // nothing was written
            }
        }
        // Reached only when the load succeeded; a read failure throws before this.
        DebuggingLog.getDefault().releasingCurrentLog();
    }

    /**
     * Returns the INI file the configuration was last loaded from.
     */
    public static String getConfigurationFile() {
        return configurationFile;
    }

    /**
     * Loads the configuration and creates the message log.
     */
    public static void initializeFrom(String iniFilePath) throws FileNotFoundException {
        // Configuration must be loaded first, because the message log file takes its name and
        // place from it.
        initializeConfigurationFrom(iniFilePath);
        initializeMessageLog();
    }

    /**
     * Makes the message log a new console log plus the file <code>[Message Log] FileName</code>
     * (default <code>log/Message.log</code> under <code>[System Environment] WorkPath</code>).
     */
    public static synchronized void initializeMessageLog() {
        // Closes the previous file before replacing it. The method is synchronized so two
        // concurrent calls cannot both close the same file or open two.
        if (messageLogFile != null)
            messageLogFile.close();
        messageLogFile = new MessageLogFile(config);
        log = new ConsoleAndFileLog(messageLogFile);
    }

    /**
     * Sets the default time zone from <code>[System Environment] TimeZone</code>, if given.
     */
    public static void initializeDatePolicy() {
        // A missing or blank value keeps the JVM default. An unknown zone id becomes GMT, as
        // TimeZone.getTimeZone does.
        String zone = config.getProperty(ENVIRONMENT_SECTION, "TimeZone", "").trim();
        if (zone.length() > 0)
            TimeZone.setDefault(TimeZone.getTimeZone(zone));
    }

    public static ConfigurationProperties getConfig() {
        return config;
    }

    public static MessageLog getLog() {
        return log;
    }

    public static void setLog(MessageLog newLog) {
        log = newLog;
    }

    public static EventManager getEvents() {
        return events;
    }

    /** Starts a new start-up hand-shake (before a node thread is started). */
    public static void signalSystemInitializationReset() {
        // Without this reset, a COMPLETED or FAILED state from the last round stays, and the next
        // wait returns at once.
        synchronized (initializationLock) {
            initializationState = PENDING;
        }
    }

    public static void signalSystemInitializationCompleted() {
        signalInitialization(COMPLETED);
    }

    public static void signalSystemInitializationFailed() {
        signalInitialization(FAILED);
    }

    /**
     * Waits until the node thread signals completion or failure; returns early
     * (as not completed) if the waiting thread is interrupted.
     */
    public static void waitForSystemInitialization() {
        synchronized (initializationLock) {
            try {
                // The loop repeats the check after every wake-up. After an interrupt the method
                // returns with the state still PENDING, so callers should check
                // hasSystemInitializationCompleted.
                while (initializationState == PENDING)
                    initializationLock.wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static boolean hasSystemInitializationCompleted() {
        synchronized (initializationLock) {
            return initializationState == COMPLETED;
        }
    }

    /** Announces the coming shut-down: delivers "Appl Shutdown" to its registrants. */
    public static void signalClosing() {
        // Only registrants that use exactly this event name receive it.
        events.postEvent("Appl Shutdown");
    }

    public static void signalSystemShutdownCompleted() {
        synchronized (shutdownLock) {
            // Never reset to false, so any later waitForSystemShutdown returns at once.
            shutdownCompleted = true;
            shutdownLock.notifyAll();
        }
    }

    public static void waitForSystemShutdown() throws InterruptedException {
        synchronized (shutdownLock) {
            while (!shutdownCompleted)
                shutdownLock.wait();
        }
    }

    public static void signalSuccess() {
        DebuggingLog.printInformation("System start-up succeeded");
    }

    public static void signalFailure() {
        DebuggingLog.printError("System start-up failed");
    }

    /** Sleeps; an interruption ends the sleep early and is kept on the thread. */
    public static void sleepForMilliseconds(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // With the flag kept, later sleeps on the same thread return at once until something
            // clears it.
            Thread.currentThread().interrupt();
        }
    }

    /** True when <code>[System Environment] Development</code> is set. */
    public static boolean isDevelopment() {
        // False when the key is absent.
        return config.getBooleanProperty(ENVIRONMENT_SECTION, "Development", false);
    }

    /** Logs the cause and ends the process. */
    public static void abnormalExit(Throwable cause, String reason) {
        // Both log writes happen before the exit. System.exit does not return normally, so code
        // after a call here does not run.
        log.note("E", "RESSYS99", "Abnormal exit: " + reason);
        log.reportException(cause, reason);
        System.exit(1);
    }

    public static String currentWorkingDirectory() {
        return System.getProperty("user.dir");
    }

    private static void signalInitialization(int state) {
        synchronized (initializationLock) {
            // After the first signal, later signals are ignored until the next reset; a failure
            // after completion is not recorded.
            if (initializationState == PENDING) {  // the first signal after a reset counts
                initializationState = state;
                initializationLock.notifyAll();
            }
        }
    }

    /** The file part of the default message log. */
    private static final class MessageLogFile extends MessageLoggingFile {
        MessageLogFile(ConfigurationProperties config) {
            super(config, "Message Log");
        }

        protected String defaultLogFilename() {
            return "Message.log";
        }

        void close() {
            releasingCurrentLog();
        }
    }

    /** Default message log: timestamped lines on the console and, once set up, in a file. */
    private static final class ConsoleAndFileLog implements MessageLog {
        private final MessageLogFile file;

        ConsoleAndFileLog(MessageLogFile file) {
            this.file = file;
        }

        public void note(String text) {
            write(text);
        }

        public void note(String severity, String messageId, String text) {
            write(severity + " " + messageId + " " + text);
        }

        public void note(String severity, String messageId, String text, String extra) {
            write(severity + " " + messageId + " " + text
                    + (extra == null || extra.length() == 0 ? "" : " " + extra));
        }

        public void reportException(Throwable t, String context) {
            // The trace is gathered into one string so it becomes a single timestamped entry.
            StringWriter trace = new StringWriter();
            PrintWriter out = new PrintWriter(trace);
            out.println("E Exception " + context);
            if (t != null)
                t.printStackTrace(out);
            out.flush();
            // trim drops the line separator that printStackTrace leaves at the end.
            write(trace.toString().trim());
        }

        public void bulkNote(String text) {
            // The leading separator starts the block on its own line below the timestamp.
            write(lineSeparator + text);
        }

        /**
         * Synchronized so the console and the file get whole lines in the same order. The
         * timestamp uses the default time zone, which initializeDatePolicy may change.
         */
        private synchronized void write(String text) {
            String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + text;
            System.out.println(line);
            if (file != null)
                file.bulkNote(line);
        }
    }
}
