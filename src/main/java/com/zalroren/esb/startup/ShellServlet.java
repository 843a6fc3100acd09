/*
 * Performs the broker's startup steps inside a servlet container instead of from main. init
 * derives the work path as the parent of the WorkDirectory parameter and uses the ConfigFile
 * parameter or a default file beneath that path. It then switches the debugging log, initializes
 * configuration, logging and the optional stopwatch, and starts daemon event-process threads,
 * recording each one. Finally it signals completion and success. destroy interrupts the recorded
 * threads. No service nodes are started here, and on failure init signals and logs but returns
 * normally, without exiting or throwing.
 */
package com.zalroren.esb.startup;

import com.zalroren.base.core.GlobalsRegistry;
import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.base.logs.MessageLogSplitter;
import com.zalroren.base.util.StopWatch;
import com.zalroren.base.util.StringFunctions;
import com.zalroren.base.util.TivoliMessageLog;
import com.zalroren.esb.appserver.EventProcessTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
 * 
 *
 * This class simulate 'ServerShell.java" under servlet environment
 * 
 */
public class ShellServlet extends HttpServlet {
	private static final long serialVersionUID = -7713090503093125838L;
	public static final String systemInitSection = "System Initialization Options";
    public static final String installGlobalStopwatchKey = "InstallGlobalStopwatch";
    public static final String businessDomainSection = "Business Domain";
    public static final String eventProcessClassesSection = "Event Process Classes";
    /**
     * Only init adds to this list, and destroy uses it to interrupt the event threads.
     */
    private final List<Thread> eventThreads = new ArrayList<Thread>();

    /**
     * Finalizes this servlet: interrupts the event task threads started by init
     */
    @Override
    public void destroy() {
        // Interrupting only requests a stop; a task ends only if it responds to the interrupt.
        for (Thread eventThread : eventThreads)
            eventThread.interrupt();
        super.destroy();
    }

    /**
     * Initializes the servlet.
     */
    public void init(ServletConfig config) throws ServletException {
    	String logPrefix = "ShellServlet::init(..) - ";
        // locate work path
        String workPath = config.getInitParameter("WorkDirectory");
        // Takes the parent directory, so a WorkDirectory of /srv/app/bin gives /srv/app.
        workPath = new File(workPath).getParentFile().getPath();
        String initializationFile = config.getInitParameter("ConfigFile");
        if (StringFunctions.isNullOrEmpty(initializationFile))
        	initializationFile = workPath + "/config/environment.ini";
        try {
        	// at this point, we should switch the default console log to file log
        	// as we now have the resssystem ready for doing this
        	DebuggingLog.getDefault().releasingCurrentLog();
            ResSystem.initializeConfigurationFrom(initializationFile);
            ResSystem.initializeMessageLog();
            ResSystem.initializeDatePolicy();
            DebuggingLog.printDetailedInfo(logPrefix + " START.");
            DebuggingLog.printDetailedInfo(logPrefix + " Work Directory: " + workPath
    				+ " Configuration File: " + initializationFile);

            // Echoed to standard output as well as the debugging log.
            System.out.println(logPrefix + " Work Directory: " + workPath
    				+ " Configuration File: " + initializationFile);

            TivoliMessageLog tivoliLog = new TivoliMessageLog(ResSystem.getConfig());
            ResSystem.setLog(new MessageLogSplitter(ResSystem.getLog(), tivoliLog));

            ResSystem.getLog().note("I", "WS00",
                    "Service Node(WS) started by '" +
                     System.getProperty("user.name") + "' using JVM: "
                     + System.getProperty("java.vendor") + " Version: "
                     + System.getProperty("java.version"), "");

            boolean installMBStopwatch = ResSystem.getConfig().getBooleanProperty(systemInitSection, installGlobalStopwatchKey, false);
            if (installMBStopwatch) {
                StopWatch brokerStopwatch = new StopWatch("MB Timing Stopwatch", 1000);
                GlobalsRegistry.register("Globals.Stopwatch", brokerStopwatch);
            }

            int j = 1;
            // Reads Class1, Class2 and so on until the first empty value; j becomes -1 and then 0,
            // which ends the loop.
            while (j > 0) {
                String classKey = "Class" + String.valueOf(j);
                String className = ResSystem.getConfig().getProperty(eventProcessClassesSection, classKey, "");

                if (className.equals("")) {
                    j = -1;
                } else {
                    Runnable eventTask = new EventProcessTask(className);
                    Thread handlerThread = new Thread(eventTask, "EventTask" + String.valueOf(j));
                    handlerThread.setDaemon(true);
                    handlerThread.start();
                    eventThreads.add(handlerThread);
                }
                j++;
            }
            // Completion is signaled once the threads are started, not once the event tasks have
            // finished their own setup.
            ResSystem.signalSystemInitializationCompleted();
            ResSystem.signalSuccess();
            ResSystem.getLog().note("I", "WS01", "Service Node(WS) startup successful.");
        } catch (Exception e) {
            // Because no ServletException is thrown, the container still treats the servlet as
            // initialized after a failure.
            ResSystem.signalSystemInitializationFailed();
            ResSystem.signalFailure();
            ResSystem.getLog().note("E", "WS99", e.getMessage());
            ResSystem.getLog().reportException(e, "during Service Node(WS) startup...");
        }
        // Logged on both the success and the failure path.
        DebuggingLog.printDetailedInfo(logPrefix + " END.");
    }

}
