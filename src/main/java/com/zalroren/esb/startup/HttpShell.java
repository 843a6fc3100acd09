/*
 * Starts an HTTP service node from the command line. It loads configuration from the first
 * argument, or from config/environment.ini under the parent of the working directory, then sets up
 * logging and an optional global stopwatch. HttpStartup runs on a daemon thread while main waits
 * for it to signal initialization. Main then starts one daemon thread per configured event process
 * class. If initialization completed it blocks until system shutdown; otherwise, or on any
 * exception, it signals failure, logs WS99 and exits with status 1.
 */
package com.zalroren.esb.startup;

import com.zalroren.base.core.GlobalsRegistry;
import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.MessageLogSplitter;
import com.zalroren.base.util.StopWatch;
import com.zalroren.base.util.TivoliMessageLog;
import com.zalroren.esb.appserver.EventProcessTask;

import java.io.File;

public class HttpShell {
    public static final String systemInitSection = "System Initialization Options";
    public static final String installGlobalStopwatchKey = "InstallGlobalStopwatch";
    public static final String businessDomainSection = "Business Domain";
    public static final String eventProcessClassesSection = "Event Process Classes";

    public HttpShell() {
    }

    public static void main(String[] args) throws Exception {
        if (args == null) return;

        String userDir = System.getProperty("user.dir");
        // Takes the parent of the working directory, so starting in /app/bin gives /app.
        String warPath = new File(userDir).getParentFile().getPath();
        String initializationFile = warPath + "/config/environment.ini";
        if (args.length >= 1)
            initializationFile = args[0];
        try {
            ResSystem.initializeConfigurationFrom(initializationFile);
            ResSystem.initializeMessageLog();
            ResSystem.initializeDatePolicy();

            TivoliMessageLog tivoliLog = new TivoliMessageLog(ResSystem.getConfig());
            // Wraps the log created by initializeMessageLog together with a Tivoli log, so this
            // must follow that call.
            ResSystem.setLog(new MessageLogSplitter(ResSystem.getLog(), tivoliLog));

            ResSystem.getLog().note("I", "WS00", "Service Node(Http) started by '"
                    + System.getProperty("user.name") + "' using JVM: "
                    + System.getProperty("java.vendor") + " Version: "
                    + System.getProperty("java.version"), "");
            boolean installMBStopwatch = ResSystem.getConfig().
                    getBooleanProperty(systemInitSection, installGlobalStopwatchKey, false);
            if (installMBStopwatch) {
                StopWatch brokerStopwatch = new StopWatch("MB Timing Stopwatch", 1000);
                GlobalsRegistry.register("Globals.Stopwatch", brokerStopwatch);
            }

            HttpStartup startup = new HttpStartup(warPath);
            Thread wake = new Thread(startup, "HttpStartup");
            // Daemon, so this thread alone does not keep the JVM alive; the main thread blocking
            // in waitForSystemShutdown does.
            wake.setDaemon(true);
            wake.start();
            
            // Blocks until HttpStartup signals that initialization completed or failed.
            ResSystem.waitForSystemInitialization();
            
            int index = 1;
            // Reads Class1, Class2 and so on until the first empty value; a gap ends the scan, so
            // with Class1 and Class3 set only Class1 starts. Setting index to -1 and then
            // incrementing it to 0 ends the loop.
            while (index > 0) {
                String classKey = "Class" + String.valueOf(index);
                String className;
                className = ResSystem.getConfig().
                        getProperty(HttpShell.eventProcessClassesSection, classKey, "");
                if (className.equals(""))
                    index = -1;
                else {
                    Runnable eventTask = new EventProcessTask(className);
                    Thread handlerThread = new Thread(eventTask, "EventTask" + String.valueOf(index));
                    handlerThread.setDaemon(true);
                    handlerThread.start();
                }
                index++;
            }
            // The event threads are started even when initialization failed; the exception below
            // then triggers the exit.
            if (ResSystem.hasSystemInitializationCompleted()) {
                ResSystem.signalSuccess();
                ResSystem.getLog().note("I", "WS01", "Service Node(WS) startup successfully.");
                ResSystem.waitForSystemShutdown();
            } else
                throw new Exception("Service Node(WS) startup failure.");
        }
        catch (Exception e) {
            ResSystem.signalFailure();
            ResSystem.getLog().note("E", "WS99", e.getMessage());
            System.exit(1);
        }
    }
}
