package com.zalroren.esb.startup;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.util.StringFunctions;
import com.zalroren.esb.base.ListenerStatistics;
import com.zalroren.esb.soap.connector.WebServiceServlet;

import java.io.File;
import java.io.FileInputStream;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.xml.XmlConfiguration;

/**
 * HttpStartup starts an embedded Jetty server that hosts
 * a web service servlet for each SOAP app and listens for incoming requests.
 */

public class HttpStartup implements Runnable {
	private static final String httpServerSection = "Http Server";
	private static final String businessDomainSection = "Business Domain";
	private static final String appRegistryKeyPrefix = "AppRegistryKey_";
	private static final String appRegistryKey = "AppRegistryKey";
	private static final String resAppContainer = "RESAppContainer";
	private String warPath = null;
    private HttpShutdown shutdown = null;
    
    public HttpStartup(String warPath) {
        super();
        this.warPath = warPath;
    }
    
    /**
     * The steps run in a fixed order: start the shutdown watcher, register one servlet per SOAP
     * app, start Jetty, and only then signal completion.
     */
    public void run() {
        // This must be created before the app loop, which fills its stats listener map.
        shutdown = new HttpShutdown(warPath);
        // shutdown has no knowledge of the server yet, it is handed over
        // once the server has been started. We can start it up now.
        Thread shutThread = new Thread(shutdown);
        shutThread.setDaemon(true);
        shutThread.start();

        // create a simple embedded Jetty app server
        String contextPath = ResSystem.getConfig().getProperty(httpServerSection, "ContextPath", "/");
        // The port defaults to 8080 when ServerPort is absent.
        int serverPort = ResSystem.getConfig().getIntegerProperty(httpServerSection, "ServerPort", 8080);
		Server server = new Server();
		SelectChannelConnector connector = new SelectChannelConnector();
		connector.setPort(serverPort);
		server.setConnectors(new Connector[] { connector });
		WebAppContext webapp = new WebAppContext();
		webapp.setContextPath(contextPath);
		webapp.setWar(warPath);
		// add the default serlvet, which will look into the war path for static files
		ServletHolder defHolder = new ServletHolder(new DefaultServlet());
		// Static files are served, but directory listings are not.
		defHolder.setInitParameter("dirAllowed", "false");
		webapp.addServlet(defHolder, "/*");

		// found how many apps
        int index = 1;
        boolean soapAppFound = false;
        // This scans AppRegistryKey_1, AppRegistryKey_2 and so on until the first empty value.
        // Non-SOAP apps are skipped, but the index still advances past them.
        while (true) {
            String pKey = appRegistryKeyPrefix + String.valueOf(index);
            String appName = ResSystem.getConfig().getProperty(businessDomainSection, pKey);
            if (StringFunctions.isNullOrEmpty(appName))
            	// no more app
            	break;
            else if ("SOAP".equalsIgnoreCase(ResSystem.getConfig().getProperty(appName, "TransportInUse"))) {
            	// add a servlet to handle incoming requests for this app
                // soap location
                String urlPattern = ResSystem.getConfig().getProperty(appName, "URLPattern", "/" + appName + "/*");
                ListenerStatistics stats = new ListenerStatistics();
                String statName = appName + "_Listener";
                stats.setStatsName(statName);
                WebServiceServlet servlet = new WebServiceServlet(stats);
				ServletHolder holder = new ServletHolder(servlet);
				holder.setInitParameter(appRegistryKey, appName);
				holder.setInitParameter(resAppContainer, "jetty");
				webapp.addServlet(holder, urlPattern);
                // a WS engine filter is added only when UseWSEngine is set
                if (ResSystem.getConfig().getBooleanProperty(appName, "UseWSEngine", false)) {
					// The same servlet instance is also registered as a filter on the same
					// pattern, with the same init parameters. It applies only to REQUEST
					// dispatches.
					FilterHolder filterHolder = new FilterHolder(servlet);
					filterHolder.setInitParameter(appRegistryKey, appName);
					filterHolder.setInitParameter(resAppContainer, "jetty");
					webapp.addFilter(filterHolder, urlPattern, EnumSet.of(DispatcherType.REQUEST));
                }
                // Stats are keyed as appName_Listener so that shutdown can reach each app's
                // listener.
                shutdown.getStatsListeners().put(statName, stats);
                // mark that we have at least one soap app
                soapAppFound = true;
            }
            index++;
        }
        // at this point we have already found how many soap app
        if (!soapAppFound) {
            ResSystem.getLog().note("I", "WS04", "No Service Node(WS) availible for startup. Simply exit.");
            // The JVM exits with status 0 before any server starts, so the waiting main thread
            // never resumes.
            System.exit(0);
        }
        // the server is done with installing the war
		HandlerCollection handlers = new HandlerCollection();
		// only install the webapp at this moment.
		handlers.setHandlers(new Handler[] { webapp });
		server.setHandler(handlers);
		// apply an optional jetty.xml and start the server
		try {
			String workPath = ResSystem.getConfig().getProperty("System Environment", "WorkPath", "");
			// jetty.xml is read from WorkPath/config. It is applied after the handlers are set, so
			// its settings act on the assembled server.
			File jettyXml = new File(workPath + '/' + "config/jetty.xml");
			if (jettyXml.exists()) {
				XmlConfiguration configuration = new XmlConfiguration(new FileInputStream(jettyXml));
				configuration.configure(server);
			}
			server.start();
		} catch (Throwable t) {
			ResSystem.getLog().note("E", "WS99", t.getMessage());
			ResSystem.getLog().reportException(t, "during Service Node(WS) startup...");
            // Signalling failure wakes the waiting main thread, which then sees that
            // initialization did not complete.
            ResSystem.signalSystemInitializationFailed();
            ResSystem.sleepForMilliseconds(2000L);
            return;
		}
		// let the shutdown class watch the server now
		shutdown.setServer(server);
		ResSystem.getLog().note("I", "WS02", "Service Node(WS) is started at Port: " + serverPort);
        // Completion is signalled only after start, so event tasks begin only while the server is
        // listening.
        ResSystem.signalSystemInitializationCompleted();
		try {
			// This blocks until Jetty stops. The exit that follows ends the whole JVM, including
			// the main thread waiting for shutdown.
			server.join();
		} catch (InterruptedException e) {
			ResSystem.getLog().note("E", "WS99", e.getMessage());
			ResSystem.getLog().reportException(e, "during Service Node(WS) startup...");
		}
        ResSystem.getLog().note("I", "WS03", "Service Node(WS) shutdown gracefully."); 
        System.exit(0);
    }
}
