/*
 * Startup manager whose startup step passes the system configuration and one fixed section name to
 * SystemInitializer, which initializes the classes listed in that section.
 */
package com.zalroren.esb.socket.connector;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.core.SystemInitializer;

public class ServerStartupManager extends ApplicationStartupManager {
	public final static String handlerClassesSection = "AppServer Classes - handlers";
public ServerStartupManager() {
	super();
}
public void startup() {
           SystemInitializer.initializeClassesFromConfigSection(ResSystem.getConfig(), handlerClassesSection, true);
}
}
