/*
 * Starts the message broker. Configuration comes from the first argument or a fixed default path,
 * and an optional second argument becomes a suffix passed to each node. After logging, the
 * optional stopwatch, the port trace log, statistics and the server startup manager are set up,
 * each non-SOAP application listed under AppRegistryKey_n is started one at a time, waiting for
 * each to signal initialization. Event process classes then get daemon threads. A static
 * initializer subscribes the class to hourly clock ticks, which staticNotify uses to report and
 * reset the global stopwatch.
 */
package com.zalroren.esb.startup;

import com.zalroren.base.core.EventInformation;
import com.zalroren.base.core.GlobalsRegistry;
import com.zalroren.base.core.ResSystem;
import com.zalroren.base.core.StaticEventRegistrant;
import com.zalroren.base.logs.MessageLogSplitter;
import com.zalroren.base.util.StopWatch;
import com.zalroren.base.util.StringFunctions;
import com.zalroren.base.util.TivoliMessageLog;
import com.zalroren.esb.appserver.EventProcessTask;
import com.zalroren.esb.appserver.ServiceNodeApp;
import com.zalroren.esb.socket.base.ServerPortTracer;
import com.zalroren.esb.socket.connector.StatisticsManager;

/**
 * com/zalroren/esb/startup/ServerShell is main entry for Server(appServer) runtime.
 */
public class ServerShell {
    public static final String systemInitSection = "System Initialization Options";
    public static final String stopwatchBaseHourKey = "GlobalStopwatchBaseHour";
    public static final String stopwatchReportIntervalKey =
        "GlobalStopwatchReportInterval";

    public static final String installGlobalStopwatchKey = "InstallGlobalStopwatch";

    public static final String businessDomainSection = "Business Domain";
    public static final String eventProcessClassesSection = "Event Process Classes";

    /**
     * Links hourly clock events to staticNotify; it is set once when the class loads.
     */
    private static StaticEventRegistrant eventRegistrant;

    static {  // Set up the event listening boilerplate
        try {
            eventRegistrant =
                new StaticEventRegistrant(com.zalroren.esb.startup.ServerShell.class);
            // Registration happens at class load, before main runs.
            eventRegistrant.registerInterest("ClockTicker: Hour");
        } catch (NoSuchMethodException e) {
            // If the registrant cannot be built, the error is reported and the class loads without
            // the hourly subscription.
            ResSystem.getLog().reportException(e, "Should not happen !");
        }
    }

    public ServerShell() {
        super();
    }

    /**
     * com/zalroren/esb/startup/ServerShell is main entry for Server(appServer) runtime.
     * @param args String[]
     */
    public static void main(String[] args) {
        String appSuffix = "";
        String initializationFile;
        try {
        	// With no arguments, indexing args[0] throws, and the catch below supplies the default
        	// configuration path.
        	initializationFile = args[0];
        	// For example, arguments {"env.ini", "B"} give the suffix ".B"; an empty second
        	// argument leaves the suffix empty.
        	if (args.length >= 2) {
        		if (!StringFunctions.isNullOrEmpty(args[1]))
        			appSuffix = "." + args[1];
        	}
        } catch (ArrayIndexOutOfBoundsException e) {
            initializationFile = new String("/ressoa/servicebus/config/environment.ini");
        }

        try {
            ResSystem.initializeConfigurationFrom(initializationFile);

            ResSystem.initializeMessageLog();
            ResSystem.initializeDatePolicy();

            TivoliMessageLog tivoliLog = new TivoliMessageLog(ResSystem.getConfig());
            // Wraps the log from initializeMessageLog with a Tivoli log, so this must come after
            // that call.
            ResSystem.setLog(new MessageLogSplitter(ResSystem.getLog(), tivoliLog));

            ResSystem.getLog().note("I", "MB00",
                    "Message Broker started by '" +
                     System.getProperty("user.name") + "' using JVM: "
                     + System.getProperty("java.vendor") + " Version: "
                     + System.getProperty("java.version"));

            boolean installMBStopwatch = ResSystem.getConfig().getBooleanProperty(systemInitSection, installGlobalStopwatchKey, false);
            if (installMBStopwatch) {
                StopWatch brokerStopwatch = new StopWatch("MB Timing Stopwatch", 1000);
                GlobalsRegistry.register("Globals.Stopwatch", brokerStopwatch);
            }
            // These components are established before any service node thread starts.
            startPortTraceLog();
            StatisticsManager.establishFrom(ResSystem.getConfig());
            new com.zalroren.esb.socket.connector.ServerStartupManager().startup();

            // collect service nodes for startup
            int nAppsCount = 0;
            int j = 1;
            // now find how many nodes we have
            while (j > 0) {
                String pKey =
                        "AppRegistryKey_" + String.valueOf(j);
                String appName =
                    ResSystem.getConfig().getProperty(businessDomainSection, pKey, "");

                if (appName.equals(""))
                    j = -1;
                else {
                	// if this node is a soap app, skip it. The correct container will pick it
                	if ("SOAP".equalsIgnoreCase(ResSystem.getConfig().getProperty(appName, "TransportInUse", "")))
                		;
                	else {
                		// Resetting before each node means the wait below reflects this node's own
                		// signal, not the completed state left by the previous node.
                		ResSystem.signalSystemInitializationReset();
                		Runnable nodeTask = new ServiceNodeApp(appSuffix, appName);
                		new Thread(nodeTask, "ServiceNode-" + appName).start();
                		ResSystem.waitForSystemInitialization();
                		// The first node that fails stops the scan, and the exception leads to
                		// exit status 1.
                		if (!ResSystem.hasSystemInitializationCompleted()) 
                			throw new Exception("Message Broker(" + appName + ") startup failure.");
                		else {
                			++nAppsCount;
                			ResSystem.getLog().note("I", "MB01", "Message Broker(" + appName + ") startup successful.");
                		}
                	}
                }
                j++;
            }
            // A registry holding only SOAP applications, or none, leaves the count at zero and
            // fails startup.
            if (nAppsCount == 0) 
            	throw new Exception("Cannot find valid NODE availible for startup. Startup failure.");
            j = 1;
            // Same scan pattern over Class1, Class2 and so on. After this, main returns, and the
            // JVM stays up through the node threads, which inherit non-daemon status from the main
            // thread.
            while (j > 0) {
                String classKey = "Class" + String.valueOf(j);
                String className =
                    ResSystem.getConfig().getProperty(eventProcessClassesSection,
                                                      classKey,
                                                      "");

                if (className.equals(""))
                    j = -1;
                else {
                    Runnable eventTask = new EventProcessTask(className);
                    Thread handlerThread = new Thread(eventTask, "EventTask" + String.valueOf(j));
                    handlerThread.setDaemon(true);
                    handlerThread.start();
                }
                j++;
            }
        } catch (Exception e) {
            // Any startup exception signals failure, logs MB99 with the stack trace, and ends the
            // process.
            ResSystem.signalFailure();
            ResSystem.getLog().note("E", "MB99", e.getMessage());
            ResSystem.getLog().reportException(e, "during Message Broker startup...");
            System.exit(1);
        }
    }
    /**
     * Creates the server port trace log.
     */
    private static void startPortTraceLog() {
        ServerPortTracer.createTracer(ResSystem.getConfig(), "Server Port Trace Log");
    }
    /**
     * Reports and resets the global stopwatch on each hourly clock tick.
     * @param event com.zalroren.base.core.EventInformation
     */
    public static void staticNotify(com.zalroren.base.core.EventInformation event) {
        // Only the hourly tick is acted on; any other event is ignored.
        if (event.name.equals("ClockTicker: Hour")) {
            // The setting is read again on each tick, and the null check covers a stopwatch that
            // was never registered.
            if (ResSystem.getConfig().getBooleanProperty(systemInitSection, installGlobalStopwatchKey, false)) {
                StopWatch brokerStopwatch = (StopWatch) GlobalsRegistry.registeredAt("Globals.Stopwatch");
                if (brokerStopwatch != null) {
                    brokerStopwatch.detailedReport();
                    brokerStopwatch.reset();
                }
            }
        }
    }

}
