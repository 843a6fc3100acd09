package com.zalroren.base.logs;

import com.zalroren.base.collections.ConfigurationProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Base of the file logs. The file is opened on the first write: <code>[logName] FileName</code>
 * if set, else <code>log/</code> + {@link #defaultLogFilename()}; relative names are taken
 * from <code>[System Environment] WorkPath</code> (or the working directory). With no file
 * name, or if the file cannot be opened, the log writes to the console.
 */
public abstract class LoggingFile {
    public static final String lineSeparator = System.getProperty("line.separator");

    private final ConfigurationProperties config;
    final String logName;
    private PrintWriter writer;
    private boolean ownsWriter;

    protected LoggingFile(ConfigurationProperties config, String logName) {
        this.config = config;
        this.logName = logName;
    }

    /**
     * Returns the file name used when the configuration names none; null means the console.
     */
    protected String defaultLogFilename() {
        return logName.replace(" ", "") + ".log";
    }

    /**
     * Called after a new log file has been opened; writes a heading line.
     */
    protected void creatingNewLog() {
        basicWrite(logName + " opened " + timestamp() + lineSeparator);
    }

    /**
     * Releases (closes) the current log file; the next write opens it again
     * with the configuration then in force.
     */
    protected synchronized void releasingCurrentLog() {
        if (writer != null) {
            writer.flush();
            if (ownsWriter)
                writer.close();
            writer = null;
        }
    }

    /**
     * Writes <code>record</code> exactly as given.
     */
    protected synchronized void basicWrite(String record) {
        if (writer == null)
            openLog();
        writer.write(record);
    }

    protected synchronized void flushLog() {
        if (writer != null)
            writer.flush();
    }

    static String timestamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    }

    private void openLog() {
        String name = config.getProperty(logName, "FileName", "").trim();
        if (name.length() == 0 && defaultLogFilename() != null)
            name = "log/" + defaultLogFilename();
        if (name.length() > 0) {
            File file = new File(name);
            if (!file.isAbsolute()) {
                String workPath = config.getProperty("System Environment", "WorkPath", "").trim();
                file = new File(workPath.length() > 0 ? workPath : System.getProperty("user.dir"), name);
            }
            try {
                if (file.getParentFile() != null)
                    file.getParentFile().mkdirs();
                writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"));
                ownsWriter = true;
                creatingNewLog();
                return;
            } catch (IOException e) {
                System.err.println(timestamp() + " " + logName + ": cannot open " + file + " (" + e
                        + "), writing to the console");
            }
        }
        writer = new PrintWriter(System.out);
        ownsWriter = false;
    }
}
