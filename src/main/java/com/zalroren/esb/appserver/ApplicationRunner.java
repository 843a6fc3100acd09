/*
 * Runs an application's request listeners over MQ or sockets, chosen by the TransportInUse setting
 * in the section named by appName. Both transport paths do the same steps. They register the
 * configured application classes with the broker factory, create listeners, and signal
 * initialization success or failure. They then poll every 5 seconds: log listener statistics when
 * the interval is due, rewrite a status file, and check for a shutdown control file. Subclasses
 * supply appName, listenerName and applicationClassesSection through the protected setters before
 * run is called.
 */
package com.zalroren.esb.appserver;

import com.zalroren.base.core.InstanceFactory;
import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.base.util.SimpleTimestamp;
import com.zalroren.base.util.StringFunctions;
import com.zalroren.esb.base.ListenerProcessor;
import com.zalroren.esb.base.StatsTraceLog;
import com.zalroren.esb.mq.base.BaseMQ;
import com.zalroren.esb.mq.base.ListenerRegistry;
import com.zalroren.esb.mq.base.RequestListener;
import com.zalroren.esb.mq.connector.ConnectorMQ;
import com.zalroren.esb.socket.base.SocketListener;
import com.zalroren.esb.socket.connector.ConnectorSocket;
import com.zalroren.soa.message.SOAException;
import com.zalroren.soa.proxy.DispatchProxy;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

/**
 * <p/>
 * <code>ApplicationRunner</code> servers as the base class from which
 * all application runners will be defined.
 */
public abstract class ApplicationRunner implements Runnable {

    private String appName = "";
    private String listenerName = "";
    private String applicationClassesSection = "";
    private String description = "";

    /**
     * Read once at class load and joined directly to the file names below, with no separator
     * added.
     */
    private static final String workPath = ResSystem.getConfig().getProperty("System Environment", "WorkPath");

    public final static String BUSINESS_DOMAIN_SECTION = "Business Domain";
    public final static String SHUTDOWN_NAME = "ShutdownName";

    /**
     * Builds workPath + the name configured under Business Domain for section + extension, e.g.
     * name "app" with ".mq" gives workPath + "app.mq". If that file exists it is deleted and
     * ResSystem.signalClosing is called, and true is returned so the polling loop ends.
     */
    private boolean removeControlFile(String section, String extension) {

        boolean isControlFileFound = false;
        String fileName = workPath + ResSystem.getConfig().getProperty(BUSINESS_DOMAIN_SECTION, section, "") + extension;

        File controlFile = new File(fileName);
        if (controlFile.exists()) {
            controlFile.delete();
            ResSystem.signalClosing();
            isControlFileFound = true;
        }
        return isControlFileFound;
    }

    /**
     * Overwrites workPath + "/bin/.status" with the current timestamp and an ON or OFF marker. IO
     * errors are dropped, so a failed write never stops the polling loop.
     */
    private void writeStatus(boolean status) {

        String filePath = workPath + "/bin/.status";
        try {
            File statusFile = new File(filePath);
            FileWriter fw = new FileWriter(statusFile, false);
            if (status) {
                fw.write(SimpleTimestamp.now() + "  ON  D");
            } else {
                fw.write(SimpleTimestamp.now() + "  OFF  D");
            }
            fw.flush();
            fw.close();
        } catch (IOException ex) {
        }

    }

    /**
     * Returns the time of the latest stats dump, or lastLogTime unchanged when nothing was logged
     * or tracing is off. Passing -1 forces an immediate dump.
     */
    private long logListenerStats(long lastLogTime) {
    
        long logTime = lastLogTime;

        if (StatsTraceLog.getInstance().isTraceOn()) {
            // Minutes to milliseconds, e.g. 5 minutes gives 300000 ms.
            long interval = StatsTraceLog.getInstance().getLogIntervalMinutes() * 60000;
            if (logTime == -1 || (System.currentTimeMillis() - logTime) > interval) {
                String transport = ResSystem.getConfig().getProperty(appName, "TransportInUse", "");
                if (transport.equalsIgnoreCase("MQ")) {
                    Enumeration listeners = ListenerRegistry.getListeners(appName).elements();
                    while (listeners.hasMoreElements()) {
                        ListenerProcessor processor = ((RequestListener) listeners.nextElement()).getProcessor();
                        // Each processor logs and is then reset, so the next dump covers only the
                        // following interval.
                        processor.logStats();
                        processor.reset();
                    }
                } else {
                    // Any transport value other than MQ reads the socket listeners here.
                    Enumeration listeners = ConnectorSocket.getSocketListeners().getListeners();
                    while (listeners.hasMoreElements()) {
                        ListenerProcessor processor = ((SocketListener) listeners.nextElement()).getProcessor();
                        processor.logStats();
                        processor.reset();
                    }
                }
                logTime = System.currentTimeMillis();
            }
        }

        return logTime;
    }

    /**
     * Reads Class1, Class2, ... from applicationClassesSection until the first empty or missing
     * entry, so a gap (no Class3) hides every later entry. Each entry is "key,className", e.g.
     * "ORDER,com.x.OrderTask" registers that class under ORDER. Any exception, such as a missing
     * comma or an unknown class, logs and returns false. Classes registered before the failure
     * stay registered, and the logged name is the last one parsed, which may belong to the
     * previous entry.
     */
    private boolean registerApplicationClasses() {

        InstanceFactory brokerFactory = BusinessFactoryRegistry.getBrokerFactory();
        String className = null;
        try {
            boolean continueIt = true;
            int classCount = 1;
            while (continueIt) {
                String registryEntry = "Class" + String.valueOf(classCount);
                String classInfo = ResSystem.getConfig().getProperty(applicationClassesSection, registryEntry, "");
                if (classInfo.equals("")) {
                    continueIt = false;
                } else {
                    ++classCount;

                    StringTokenizer tokenizer = new StringTokenizer(classInfo, ",");
                    String key = (String) tokenizer.nextElement();
                    className = (String) tokenizer.nextElement();

                    brokerFactory.registerClass(key, Class.forName(className));
                }
            }
        } catch (Exception e) {
            BaseMQ.logMsg("E", "APSV02", "Application class registration failure [" + className + "]", e);
            return false;
        }
        return true;
    }

    /**
     * The transport match ignores case. An unknown or empty value signals initialization failure
     * and returns without entering any polling loop.
     */
    public void run() {
        if (DebuggingLog.willPrintUltraDetailedInfo()) {
            DebuggingLog.printUltraDetailedInfo("RunApp::run");
        }
        String transport = ResSystem.getConfig().getProperty(appName, "TransportInUse", "");

        if (transport.equalsIgnoreCase("MQ")) {
            runMq();
        } else if (transport.equalsIgnoreCase("SOCKET")) {
            runSocket();
        } else {
            ResSystem.getLog().note("E", "APSV01", "RunApp startup failure: unknown value for TransportInUse.");
            ResSystem.signalSystemInitializationFailed();
        }
    }

    public void runMq() {
        
        String serviceNodeType = ResSystem.getConfig().getProperty(BUSINESS_DOMAIN_SECTION, "ServiceNodeType");
        // For service node type "MB" the dispatch proxy must initialize before any connection is
        // made. If it fails, the method returns before connecting.
        if ("MB".equalsIgnoreCase(serviceNodeType)) {
            try {
                DispatchProxy.getInstance().initialize();
                if (DebuggingLog.willPrintDetailedInfo())
                    DebuggingLog.printDetailedInfo("DispatchProxy was initialized OK.");
                    
            } catch (SOAException soaEx) {
                ResSystem.getLog().note("E", "APSV01", "RunApp startup failure.");
                ResSystem.getLog().reportException(soaEx, " failed to initialize the dispatch proxy.");
                ResSystem.signalSystemInitializationFailed();
                return;
            }
        }
        ConnectorMQ connector = ConnectorMQ.getInstance();
        // Steps run in order: connect, register classes, create listeners. Only a
        // listener-creation failure shuts the connector down and returns. The other failures
        // signal failure but still fall through to the polling loop.
        if (connector.initConnection(appName)) {
            if (registerApplicationClasses()) {
                if (!createMqListeners(connector)) {
                    ResSystem.signalSystemInitializationFailed();
                    ConnectorMQ.shutdown();
                    return;
                }
                ResSystem.signalSystemInitializationCompleted();
            } else {
                ResSystem.signalSystemInitializationFailed();
            }
        } else {
            ResSystem.signalSystemInitializationFailed();
        }
        boolean shutdown = false;
        // Starting from the current time delays the first stats dump until a full interval has
        // passed.
        long logTime = System.currentTimeMillis();
        while (!shutdown) {
            ResSystem.sleepForMilliseconds(5000);
            logTime = logListenerStats(logTime);
            writeStatus(true);
            shutdown = removeControlFile(SHUTDOWN_NAME, ".mq");
        }
        // -1 forces a final stats dump before the connector is closed.
        logListenerStats(-1);
        ConnectorMQ.shutdown();
        writeStatus(false);
        ResSystem.signalSystemShutdownCompleted();
    }

    public void runSocket() {
        // The socket path has no separate connect step and goes straight to class registration.
        ConnectorSocket connector = ConnectorSocket.getInstance();
        if (registerApplicationClasses()) {
            if (!createSocketListeners(connector)) {
                ResSystem.signalSystemInitializationFailed();
                connector.shutdown();
                return;
            }
            ResSystem.signalSystemInitializationCompleted();
        } else {
            ResSystem.signalSystemInitializationFailed();
        }
        boolean shutdown = false;
        long logTime = System.currentTimeMillis();
        while (!shutdown) {
            ResSystem.sleepForMilliseconds(5000);
            logTime = logListenerStats(logTime);
            writeStatus(true);
            shutdown = removeControlFile(SHUTDOWN_NAME, ".sock");
        }

        logListenerStats(-1);
        connector.shutdown();
        writeStatus(false);
        ResSystem.signalSystemShutdownCompleted();
    }

    /**
     * qListenerCount defaults to 1. Listeners are named listenerName plus a 1-based index, e.g.
     * "L1", "L2". Creation stops at the first failure, and listeners created earlier are left in
     * place.
     */
    private boolean createMqListeners(ConnectorMQ connector) {

        int listeners = Integer.parseInt(ResSystem.getConfig().getProperty(appName, "qListenerCount", "1"));
        for (int i = 1; i <= listeners; i++) {
            if (!connector.createListener(appName, new AutomationListenerProcessor(), listenerName + i)) {
                return false;
            }
        }
        return true;
    }

    private boolean createSocketListeners(ConnectorSocket connector) {

        // BusinessTransactions holds "syncMax,syncSockets,asyncMax,asyncSockets". For example,
        // "100,5,50" creates a sync listener with 100 max requests and 5 sockets, and an async
        // listener with 50 max requests and the default 5 sockets. StringTokenizer drops empty
        // fields, so "100,,50" yields two settings, not three.
        String tranactions = ResSystem.getConfig().getProperty(appName, "BusinessTransactions", "");
        StringTokenizer tokenizer = new StringTokenizer(tranactions, ",");
        List settings = new ArrayList(4);
        while (tokenizer.hasMoreTokens()) {
            settings.add(tokenizer.nextToken());
        }

        int maxRequests = 0;
        int numSockets = 5;
        try {
            // An empty setting leaves the list empty, so this throws IndexOutOfBoundsException,
            // which is caught below and returns false.
            maxRequests = Integer.parseInt((String) settings.get(0));
            if (settings.size() > 1 && !StringFunctions.isNullOrEmpty((String) settings.get(1)))
                numSockets = Integer.parseInt((String) settings.get(1));

        } catch (NumberFormatException | IndexOutOfBoundsException nex) {
            ResSystem.getLog().reportException(nex, "Invalid value setting to Synchronize Listener. ");
            return false;
        }

        // The synchronous listener is always created and named listenerName + "_Syn".
        if (!connector.createListener(appName, new AutomationListenerProcessor(), listenerName + "_Syn",
                maxRequests, numSockets)) {
            return false;
        }

        // An asynchronous listener is created only when a third field is present.
        if (settings.size() > 2) {
            try {
                maxRequests = Integer.parseInt((String) settings.get(2));
                // Reset to the default so the sync listener's socket count does not carry over.
                numSockets = 5;
                if (settings.size() > 3 && !StringFunctions.isNullOrEmpty((String) settings.get(3)))
                    numSockets = Integer.parseInt((String) settings.get(3));

            } catch (NumberFormatException nex) {
                ResSystem.getLog().reportException(nex, "Invalid value setting to Asynchronize Listener. ");
                return false;
            }

            if (!connector.createListener(appName, new AutomationListenerProcessor(), listenerName + "_Asyn",
                    maxRequests, numSockets)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns name of the application.
     */
    protected String getAppName() {
        return appName;
    }

    // ********************* Setter Methods ******************** //

    protected void setAppName(String name) {
        this.appName = name;
    }

    protected void setListenerName(String name) {
        listenerName = name;
    }

    protected void setApplicationClassesSection(String sectionName) {
        applicationClassesSection = sectionName;
    }

    /**
     * Returns description of the runner
     */
    protected String getDescription() {
        return description;
    }

    // ******************** Protected Methods *************************//

    protected void setDescription(String description) {
        this.description = description;
    }
}
