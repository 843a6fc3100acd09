/*
 * Runs a status loop that wakes every 5 seconds, may log and reset the listener statistics, and
 * rewrites a status file marking the node ON. It repeats until another thread sets the volatile
 * shutting-down flag, which is checked only after each sleep-and-write pass, so a shutdown request
 * is noticed within about 5 seconds. It then forces a final statistics log, writes OFF, and notes
 * a graceful shutdown. Statistics are logged only while the stats trace log is on and its
 * configured interval has elapsed.
 */
package com.zalroren.esb.startup;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.base.util.SimpleTimestamp;
import com.zalroren.esb.base.ListenerStatistics;
import com.zalroren.esb.base.StatsTraceLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Polls the shutting-down flag while writing a status file and
 * logging listener statistics, until setShuttingDown(true) is called.
 */

public class HttpContainerShutdown implements Runnable {
	private String workDirectory = null;
    private ListenerStatistics statistics = null;
    /**
     * Volatile so that a value set through setShuttingDown on another thread is seen by the loop
     * in run.
     */
    private volatile boolean shuttingDown = false;
    public static final String businessDomainSection = "Business Domain";
    public static final String shutdownNameKey = "ShutdownName";

    public HttpContainerShutdown(String warPath, ListenerStatistics stats) {
        super();
        workDirectory = warPath;
        setStatistics(stats);
    }

    /**
     * Truncates bin/.status under the work directory on each call (append is false), leaving only
     * the latest timestamp and ON/OFF marker. An IOException, for example when bin is missing, is
     * swallowed, so no file is written and nothing is logged.
     */
    private void writeStatusFile(boolean isOn) {
        String fileName = workDirectory + "/bin/.status";
        try {
            File status = new File(fileName);
            FileWriter logfile = new FileWriter(status, false);
            if (isOn)
                logfile.write(SimpleTimestamp.now() + "  ON  O");
            else
                logfile.write(SimpleTimestamp.now() + "  OFF  O");
            logfile.flush();
            logfile.close();
        } catch (IOException ioe) {
        }
    }

    /**
     * Returns the time of the most recent statistics log; a lastUpdate of -1 forces a log while
     * tracing is on.
     */
    private long updateStatistics(long lastUpdate) {
    	long retValue = lastUpdate;
		if (StatsTraceLog.getInstance().isTraceOn()) {
			// Converts minutes to milliseconds, for example 5 minutes gives 300000.
			long interval = StatsTraceLog.getInstance().getLogIntervalMinutes() * 60 * 1000;
			if ((retValue == -1) || ((System.currentTimeMillis() - retValue) > interval)) {
		        getStatistics().logStats();
		        getStatistics().reset();
		        retValue = System.currentTimeMillis();
			} 
		}
		return retValue;
    }
    
    public void run() {
        try {
        	// Starting from now rather than -1 means the first log waits a full interval instead
        	// of running on the first pass.
        	long lastUpdate = System.currentTimeMillis();
            while (true) {
                ResSystem.sleepForMilliseconds(5000L);
                lastUpdate = updateStatistics(lastUpdate);
                writeStatusFile(true);
                if (isShuttingDown())
                	break;
            }
            DebuggingLog.printDetailedInfo("HttpContainerShutdown::run() - shutting down...");
        	// final update on stats
        	updateStatistics(-1);
            writeStatusFile(false);
            ResSystem.getLog().note("Service Node(WS) shutdown gracefully.");
        }
        catch (Throwable e) {
            // Any error, including one from the statistics calls, lands here, and the OFF status
            // may then not be written.
            ResSystem.getLog().reportException(e, "during Service Node(WS) shutdown...");
        }

    }

	private ListenerStatistics getStatistics() {
		return statistics;
	}

	private void setStatistics(ListenerStatistics statistics) {
		this.statistics = statistics;
	}

	public boolean isShuttingDown() {
		return shuttingDown;
	}

	/**
	 * @param shuttingDown The shuttingDown to set.
	 */
	public void setShuttingDown(boolean shuttingDown) {
		this.shuttingDown = shuttingDown;
	}
}
