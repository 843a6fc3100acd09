/*
 * Runs a polling loop, meant for its own thread, that every five seconds may log listener
 * statistics, rewrites an ON status file under the work directory and checks for a shutdown marker
 * file. When the marker is found and deleted, the loop ends. Statistics are then flushed once more
 * without regard to the interval, the status file is rewritten as OFF, and the Jetty server is
 * stopped if one was set. The server and the statistics table come from a constructor or setter;
 * the server field is read only after the loop ends.
 */
package com.zalroren.esb.startup;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.util.SimpleTimestamp;
import com.zalroren.esb.base.ListenerStatistics;
import com.zalroren.esb.base.StatsTraceLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.eclipse.jetty.server.Server;

/**
 * Polls for a shutdown request while writing a status file and
 * logging listener statistics.
 *
 * A shutdown is requested by a file named by the 'Business Domain'
 * option 'ShutdownName' with extension '.soap'; the file is deleted
 * and the Jetty server is stopped.
 */

public class HttpShutdown implements Runnable {
	private String workDirectory = null;
	private Server server = null;
	private Hashtable statsListeners = new Hashtable();
    public static final String businessDomainSection = "Business Domain";
    public static final String shutdownNameKey = "ShutdownName";

    public HttpShutdown(String warPath) {
        super();
        workDirectory = warPath;
    }

	public Server getServer() {
		return server;
	}

	public void setServer(Server server) {
		this.server = server;
	}

    public HttpShutdown(String warPath, Server server) {
        super();
        workDirectory = warPath;
        this.server = server;
    }

    /**
     * Truncates bin/.status under the work directory, because append is false, and writes a
     * timestamp plus ON or OFF; any IOException is silently ignored.
     */
    private void writeStatusFile(boolean isOn) {
        String fileName = workDirectory + "/bin/.status";
        try {
            File status = new File(fileName);
            FileWriter logfile = new FileWriter(status, false);
            if (isOn)
                logfile.write(SimpleTimestamp.now() + "  ON  D");
            else
                logfile.write(SimpleTimestamp.now() + "  OFF  D");
            logfile.flush();
            logfile.close();
        } catch (IOException ioe) {
        }
    }

    /**
     * Returns the time of the last flush: lastUpdate unchanged when tracing is off or the interval
     * has not passed, otherwise the current time after every listener has logged and reset its
     * counts. Passing -1 forces a flush. Example: a 5-minute interval is 300000 ms, so a
     * lastUpdate 310000 ms old triggers a flush.
     */
    private long updateStatistics(long lastUpdate) {
    	long retValue = lastUpdate;
		if (StatsTraceLog.getInstance().isTraceOn()) {
			long interval = StatsTraceLog.getInstance().getLogIntervalMinutes() * 60 * 1000;
			if ((retValue == -1) || ((System.currentTimeMillis() - retValue) > interval)) {
		        Enumeration enuStat = getStatsListeners().elements();
		        while (enuStat.hasMoreElements()) {
		        	ListenerStatistics stat = (ListenerStatistics)enuStat.nextElement();
		        	stat.logStats();
		        	stat.reset();
		        }
		        retValue = System.currentTimeMillis();
			} 
		}
		return retValue;
    }
    
    /**
     * The path is workDirectory, then the configured name, then the extension, with no separator
     * added, so the configured name must carry its own leading separator. Returns true whenever
     * the file existed, even if the delete fails.
     */
    private boolean deleteShutdownFile(String shutdownFileKey, String extensionName) {
        boolean result = false;
        String fileName = workDirectory +
            ResSystem.getConfig().getProperty(HttpShutdown.businessDomainSection,shutdownFileKey,"") + extensionName;
        File status = new File(fileName);
        if (status.exists()) {
            status.delete();
            result = true;
        }
        return result;    	
    }
    
    public void run() {
        try {
        	// Starting from the current time rather than -1 means the first statistics flush waits
        	// a full interval.
        	long lastUpdate = System.currentTimeMillis();
            boolean hasShutdown = false;
            while (true) {
                ResSystem.sleepForMilliseconds(5000L);
                lastUpdate = updateStatistics(lastUpdate);
                writeStatusFile(true);
                // The loop exits only when the marker file is found; a missing or unset name
                // simply keeps polling.
                hasShutdown = deleteShutdownFile(shutdownNameKey, ".soap");
                if (hasShutdown)
                	break;
            }
        	// final update on stats
        	updateStatistics(-1);
            writeStatusFile(false);
        	// stop the server
            if (server != null)
            	server.stop();
        }
        catch (Throwable x) {
            // Any Throwable, including one from server.stop, is reported here and ends the thread.
            ResSystem.getLog().reportException(x, "during Service Node(WS) stop...");
        }

    }

	public Hashtable getStatsListeners() {
		return statsListeners;
	}

	public void setStatsListeners(Hashtable statsListeners) {
		this.statsListeners = statsListeners;
	}

}
