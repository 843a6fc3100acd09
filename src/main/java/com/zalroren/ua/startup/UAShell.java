/*
 * Starts the service bus process. It reads the environment ini from the first argument or a fixed
 * default path, initialises configuration, logging and date policy, and adds a second log sink. It
 * then starts one ServiceNodeApp thread for each numbered AppRegistryKey entry, waiting for each
 * node to finish initialising before starting the next. After that it starts daemon
 * EventProcessTask threads for each numbered Class entry. Any startup failure signals the system,
 * logs, and exits with status 1, while hourly clock events reach staticNotify to report and reset
 * the global stopwatch.
 */
package com.zalroren.ua.startup;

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

public class UAShell
{
	public static final String SYSTEM_INIT_OPTIONS = "System Initialization Options";
	public static final String INSTALL_GLOBAL_STOPWATCH = "InstallGlobalStopwatch";
	public static final String BUSINESS_DOMAIN = "Business Domain";
	public static final String EVENT_PROCESS_CLASSES = "Event Process Classes";

	private static StaticEventRegistrant eventRegistrant;
	static
	{
		try
		{
			// Registration runs once at class load, before main; staticNotify below handles the
			// hourly event named here.
			eventRegistrant = new StaticEventRegistrant(UAShell.class);
			eventRegistrant.registerInterest("ClockTicker: Hour");
		}
		catch (NoSuchMethodException e)
		{
			ResSystem.getLog().reportException(e, "Should not happen !");
		}
	}

	public static void main(String[] args)
	{
		String className = null;
		String node_prefix = "";
		String imageName = "";
		String msgCode = "";
		String environmentIniPath;
		try
		{
			// A missing args[0] throws and falls back to the default path. args[1] is read only
			// when present and non-empty, and becomes a dotted prefix, e.g. "east" becomes
			// ".east".
			environmentIniPath = args[0];
			if (args.length >= 2 && !StringFunctions.isNullOrEmpty(args[1]))
			{
				node_prefix = "." + args[1];
			}
		} catch (ArrayIndexOutOfBoundsException aioobe)
		{
			environmentIniPath = new String("/ressoa/servicebus/config/environment.ini");
		}
		try
		{
			// Configuration must be loaded first because every later step, including the log
			// splitter and both key loops, reads ResSystem.getConfig().
			ResSystem.initializeConfigurationFrom(environmentIniPath);
			ResSystem.initializeMessageLog();
			ResSystem.initializeDatePolicy();
			
			// ServiceNodeType "MB" or "UA" (any case) picks the display name. Any other value
			// leaves msgCode empty, while imageName still prefixes message IDs such as "UA00".
			msgCode = ((imageName = ResSystem.getConfig().getProperty(BUSINESS_DOMAIN,"ServiceNodeType", "")).equalsIgnoreCase("MB") ? "Message Broker" : ((imageName.equalsIgnoreCase("UA")) ? "Universal Adapter" : ""));

			TivoliMessageLog tivoliLog = new TivoliMessageLog(ResSystem.getConfig());
			// The current log and the Tivoli log are wrapped together, so every later note goes
			// through the splitter.
			ResSystem.setLog(new MessageLogSplitter(ResSystem.getLog(), tivoliLog));
			ResSystem.getLog().note("I", imageName + "00", msgCode + " started by '" + System.getProperty("user.name") + "' using JVM: " + System.getProperty("java.vendor") + " Version: " +  System.getProperty("java.version"));

			if (ResSystem.getConfig().getBooleanProperty(SYSTEM_INIT_OPTIONS, INSTALL_GLOBAL_STOPWATCH, false))
			{
				GlobalsRegistry.register("Globals.Stopwatch", new StopWatch(imageName + " Timing Stopwatch", 1000));
			}
			enableServerPortTrace();

			int nNodesStarted = 0;
			// keys are numbered from 1; the first missing key ends the loop
			for (int nRegistryKey = 1; nRegistryKey > 0; nRegistryKey++)
			{
				String registryKey = "AppRegistryKey_" + String.valueOf(nRegistryKey);
				String nodeName = ResSystem.getConfig().getProperty(BUSINESS_DOMAIN, registryKey, "");
				if (nodeName.equals(""))
				{
					nRegistryKey = -1;
				}
				else
				{
					// Nodes start one at a time: the initialization signal is reset, the node
					// thread is started, and main blocks until it reports. A node that does not
					// complete aborts startup through the catch below.
					ResSystem.signalSystemInitializationReset();
					ServiceNodeApp nodeApp = new ServiceNodeApp(node_prefix, nodeName);
					Thread appThread = new Thread(nodeApp, "ServiceNode-" + nodeName);
					appThread.start();
					ResSystem.waitForSystemInitialization();
					if (ResSystem.hasSystemInitializationCompleted())
					{
						nNodesStarted++;
						ResSystem.getLog().note("I", imageName + "01", msgCode + "(" + nodeName + ") startup successful." );
					}
					else
					{
						throw new Exception(msgCode + "(" + nodeName + ") startup failure.");
					}
				}
			}
			// This happens when AppRegistryKey_1 is missing or empty.
			if (nNodesStarted == 0)
			{
				throw new Exception("Cannot find valid NODE availible for startup. Startup failure.");
			}
			// This loop ends the same way as the node loop. Event task threads are daemons, so
			// only the non-daemon node threads keep the JVM running after main returns.
			for (int nClassKey = 1; nClassKey > 0; nClassKey++)
			{
				String classKey = "Class" + String.valueOf(nClassKey);
				className = ResSystem.getConfig().getProperty(EVENT_PROCESS_CLASSES, classKey, "");
				if (className.equals(""))
				{
					nClassKey = -1;
				}
				else
				{
					EventProcessTask eventTask = new EventProcessTask(className);
					Thread appThread = new Thread(eventTask, "EventTask" + String.valueOf(nClassKey));
					appThread.setDaemon(true);
					appThread.start();
				}
			}

		}
		catch (Exception re)
		{
			ResSystem.signalFailure();
			ResSystem.getLog().note("E", imageName + "99", re.getMessage());
			ResSystem.getLog().reportException(re, "during " + msgCode + " startup...");
			// The exit stops any node or event threads already started.
			System.exit(1);
		}
		return;
	}

	private static void enableServerPortTrace()
	{
		ServerPortTracer.createTracer(ResSystem.getConfig(), "Server Port Trace Log");
	}

	public static void staticNotify(EventInformation info)
	{
		// The flag is re-read on each event, and the null check covers a stopwatch that was never
		// registered because the flag was off at startup.
		if (info.name.equals("ClockTicker: Hour") && ResSystem.getConfig().getBooleanProperty(SYSTEM_INIT_OPTIONS, INSTALL_GLOBAL_STOPWATCH, false))
		{
			StopWatch stopWatch = (StopWatch)GlobalsRegistry.registeredAt("Globals.Stopwatch");
			if (stopWatch != null)
			{
				// The report is printed before reset, so the accumulated figures are output before
				// they are cleared.
				stopWatch.detailedReport();
				stopWatch.reset();
			}
		}
	}
}
