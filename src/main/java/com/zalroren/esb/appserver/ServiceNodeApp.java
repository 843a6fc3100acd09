/*
 * Sets up an ApplicationRunner as a named service node. The prefix gives the app and listener
 * names, and ServiceNodeType selects the config section listing application classes. After the
 * inherited run returns, a stopwatch report is printed if one is registered, and a shutdown notice
 * is logged.
 */
package com.zalroren.esb.appserver;

import com.zalroren.base.core.GlobalsRegistry;
import com.zalroren.base.core.ResSystem;
import com.zalroren.base.util.StopWatch;

/**
 * <p/>
 * <code>ServiceNodeApp</code> provides generic service node framework.
 * The class accepts the description and the name prefix of the service node.
 * 
 */
public class ServiceNodeApp extends ApplicationRunner{

    private String serviceNodeType = ResSystem.getConfig().getProperty(BUSINESS_DOMAIN_SECTION, "ServiceNodeType", "UA");

    public ServiceNodeApp(String desc, String prefix) {
        this.setDescription(desc);
        this.setAppName(prefix);
        this.setListenerName(prefix + "_Listener");
        if ("UA".equalsIgnoreCase(serviceNodeType)) {
            this.setApplicationClassesSection("UAdapter Application Classes");
        } else {
            this.setApplicationClassesSection("MessageBroker Application Classes");
        }
    }

	/**
	 * Runs the application.
	 */
	@Override
	public void run() {
		super.run();

        StopWatch stw = (StopWatch) GlobalsRegistry.registeredAt("Globals.Stopwatch");
        if (stw != null) {
            stw.detailedReport();
        }
        // The message ID is the node type plus "01", e.g. "UA01" for the default type.
        ResSystem.getLog().
            note("I", 
                    serviceNodeType + "01",
                    "Service Node(" + this.getAppName() + ") shutdown gracefully");
	}
}
